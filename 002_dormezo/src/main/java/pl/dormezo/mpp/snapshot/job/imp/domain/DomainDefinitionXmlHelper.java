/*
 * Wraps one DomainDefinition and looks up domain types and their type collections by code. Each
 * lookup scans the lists in order and takes the first match.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.util.Optional;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

public class DomainDefinitionXmlHelper {
    private final DomainDefinition domainDefinitionXml;

    public DomainDefinitionXmlHelper(DomainDefinition domainDefinitionXml) {
        this.domainDefinitionXml = domainDefinitionXml;
    }

    /**
     * Returns the first type flagged as root, or throws IllegalArgumentException when none is.
     */
    public DomainType findRoot() {
        return domainDefinitionXml.getDomainTypes().getDomainType().stream()
                .filter(DomainType::isRootType)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing root"));
    }

    /**
     * A type with no type collections gives an empty Optional rather than an exception, and so
     * does a missing code.
     */
    public Optional<DomainTypeCollection> getDomainTypeCollection(DomainType domainType, String typeCollectionCode) {
        if (domainType.getTypeCollections() == null) {
            return Optional.empty();
        }
        return domainType.getTypeCollections().getTypeCollection().stream()
                .filter(f -> f.getCode().equals(typeCollectionCode))
                .findFirst();
    }

    /**
     * Follows a collection to the type it holds by looking up its collection type code, so it
     * throws the same way getDomainType does.
     */
    public DomainType getDomainTypeBasedOnTypeCode(DomainTypeCollection domainTypeCollection) {
        var code = domainTypeCollection.getCollectionTypeCode();
        return getDomainType(code);

    }

    /**
     * Uses equals on the stored code, so the match is case-sensitive; an unknown code throws
     * IllegalArgumentException.
     */
    public DomainType getDomainType(String code) {
        return domainDefinitionXml.getDomainTypes().getDomainType().stream()
                .filter(def -> def.getCode().equals(code))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(String.format("Missing def in domain definition for: %s", code)));
    }
}
