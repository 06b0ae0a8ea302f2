/*
 * Tightens the base domain validation for snapshot import so that elements are told apart by
 * region and version as well as by code and collection. Full codes gain region and version
 * suffixes, and the multiplicity check keys the elements it has seen on collection, region and
 * version.
 */
package pl.dormezo.mpp.imports.domain.xml;

import com.google.common.base.Strings;

import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.utils.Messages;

/**
 * Validator used by snapshot import. Checks if object are defined properly.
 *
 */
public class DomainSnapshotValidator extends DomainValidator {

    @Override
    protected String getFullCodeFor(DomainElement domainElement) {
        String fullCode = super.getFullCodeFor(domainElement);
        final String regionCode = domainElement.getRegionCode();
        final String versionNumber = domainElement.getVersionNumber();
        // Both parts must be blank to keep the base code; if only one is set the other is still
        // concatenated, so region R1 with a null version gives the base code followed by /R1/null.
        if (Strings.isNullOrEmpty(regionCode) && Strings.isNullOrEmpty(versionNumber)) {
            return fullCode;
        }
        return fullCode + "/" + regionCode + "/" + versionNumber;
    }

    @Override
    protected void checkMultiplicity(DomainElement domainElement,
                                     Set<Triple<String, String, String>> collectionCodeRegionVersion, String pathToComparison) {
        DomainTypeCollection collection = collectionByPath.get(pathToComparison);
        Triple<String, String, String> tupleOfElement = Triple.of(domainElement.getCollectionCode(), domainElement.getRegionCode(), domainElement.getVersionNumber());
        try {
            if (collection == null) {
                criticalErrors.add(new XMLValidationMessage("ELEMENT", Messages.message("domain.import.element.noCollectionForPath", domainElement.getCode(), pathToComparison)));
                return;
            }
            if (!collection.isMultiple() && collectionCodeRegionVersion.contains(tupleOfElement)) {
                criticalErrors.add(new XMLValidationMessage("ELEMENT", Messages.message("domain.import.element.mutipleOccurence", domainElement.getCode(), domainElement.getCollectionCode())));
            }
        } finally {
            // Recorded even after a missing-collection error, so a second element with the same
            // collection, region and version in a non-multiple collection is reported, while one
            // with a different version is accepted.
            collectionCodeRegionVersion.add(tupleOfElement);
        }
    }
}
