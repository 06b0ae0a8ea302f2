/*
 * Validates a parsed domain definition in a fixed order. Types come first and fill the
 * code-to-type map. Then the root is found, and every collection path reachable from it is
 * indexed. When elements are checked, each element's path is looked up in that index. Errors go
 * into one insertion-ordered set and validation continues after each, so the caller reads them all
 * at the end through hasCriticalErrors and getCriticalErrors. The type and element counters filled
 * along the way size the import's progress via getTotal.
 */
package pl.dormezo.mpp.imports.domain.xml;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.utils.Messages;

/**
 * Checks an imported domain file before anything is saved: the types (unique codes, one root type,
 * the same root as the profile already has, collections of known types) and, unless only the
 * definition is imported, the element tree (each element in a collection its parent's type
 * declares, no second element in a single collection, no repeated element, only known regions).
 * Problems are collected as critical errors; one instance serves one validation.
 */
public class DomainValidator {

    protected static final String TYPE_LEVEL = "TYPE";
    protected static final String ELEMENT_LEVEL = "ELEMENT";

    /**
     * LinkedHashSet keeps messages in the order they were found and drops any message equal in
     * level and text to an earlier one.
     */
    protected final Set<XMLValidationMessage> criticalErrors = new LinkedHashSet<>();

    /**
     * Every collection path reachable from the root type, e.g. "/products[Product]/covers[Cover]",
     * mapped to its collection (see {@link CollectionPathBuilder}).
     */
    protected final Map<String, DomainTypeCollection> collectionByPath = new HashMap<>();

    private int typesCount;
    private int elementsCount;
    /**
     * Starts empty and is replaced in validate, so resolveCollectionPath sees the types only after
     * validate has run.
     */
    private Map<String, DomainType> typesByCode = Collections.emptyMap();

    /**
     * @param regionCodes         codes of the regions of the profile the domain goes to
     * @param currentRootTypeCode root type code the profile has now, null when it has no types
     * @param onlyDefinition      when true, the elements are not checked
     */
    public void validate(DomainDefinition domain, List<String> regionCodes, String currentRootTypeCode, boolean onlyDefinition) {
        // A file without a types section counts as zero types, giving no root and no collection
        // paths.
        List<DomainType> types = domain.getDomainTypes() == null ? Collections.emptyList() : domain.getDomainTypes().getDomainType();
        typesCount = types.size();
        typesByCode = validateTypes(types);
        DomainType root = validateRoot(types, currentRootTypeCode);
        // With no root, collectionByPath stays empty, and every checked element is then reported
        // as having no collection for its path.
        if (root != null) {
            collectCollectionPaths(root, "", typesByCode, new ArrayDeque<>());
        }
        if (!onlyDefinition && domain.getDomainElements() != null) {
            validateElements(domain.getDomainElements().getDomainElement(), "", regionCodes);
        }
    }

    private Map<String, DomainType> validateTypes(List<DomainType> types) {
        Map<String, DomainType> typesByCode = new LinkedHashMap<>();
        for (DomainType type : types) {
            // put returns the type already under that code, so each repeat is reported once and
            // the later type replaces the earlier one in the map.
            if (typesByCode.put(type.getCode(), type) != null) {
                addCritialError(new XMLValidationMessage(TYPE_LEVEL, Messages.message("domain.import.type.duplicated", type.getCode())));
            }
        }
        for (DomainType type : types) {
            if (type.getTypeCollections() == null) {
                continue;
            }
            for (DomainTypeCollection collection : type.getTypeCollections().getTypeCollection()) {
                // Uses the full map built above, so a collection may name a type declared later in
                // the file.
                if (!typesByCode.containsKey(collection.getCollectionTypeCode())) {
                    addCritialError(new XMLValidationMessage(TYPE_LEVEL, Messages.message("domain.import.type.unknownCollectionType",
                            type.getCode(), collection.getCode(), collection.getCollectionTypeCode())));
                }
            }
        }
        return typesByCode;
    }

    /**
     * The single root type, or null (with an error) when there is none or more than one. A profile
     * that already has a root keeps it: a file with another root is rejected.
     */
    private DomainType validateRoot(List<DomainType> types, String currentRootTypeCode) {
        DomainType root = null;
        for (DomainType type : types) {
            if (type.isRootType()) {
                // Stops at the second root found, so only the first two roots are named and any
                // later ones are not reported.
                if (root != null) {
                    addCritialError(new XMLValidationMessage(TYPE_LEVEL, Messages.message("domain.import.type.manyRoots", root.getCode(), type.getCode())));
                    return null;
                }
                root = type;
            }
        }
        if (root == null) {
            // An empty type list is not an error here, since no root is needed when there are no
            // types.
            if (!types.isEmpty()) {
                addCritialError(new XMLValidationMessage(TYPE_LEVEL, Messages.message("domain.import.type.noRoot")));
            }
            return null;
        }
        // A changed root is reported, but the root is still returned, so paths and elements are
        // checked against the new types.
        if (currentRootTypeCode != null && !currentRootTypeCode.equals(root.getCode())) {
            addCritialError(new XMLValidationMessage(TYPE_LEVEL, Messages.message("domain.import.type.rootChanged", currentRootTypeCode, root.getCode())));
        }
        return root;
    }

    /**
     * Depth first; a collection whose type is already on the current path is recorded but not
     * descended, which stops cycles such as a type holding a collection of itself.
     */
    private void collectCollectionPaths(DomainType type, String parentPath, Map<String, DomainType> typesByCode, Deque<String> typesOnPath) {
        if (type.getTypeCollections() == null) {
            return;
        }
        for (DomainTypeCollection collection : type.getTypeCollections().getTypeCollection()) {
            // Trace for type R with a collection items of type R, starting from root R with an
            // empty stack: /items[R] is recorded and R is pushed. One level down,
            // /items[R]/items[R] is recorded, but R is on the stack, so descent stops there.
            // Deeper paths are added later by resolveCollectionPath.
            String path = parentPath + CollectionPathBuilder.getCollectionPath(collection.getCode(), collection.getCollectionTypeCode());
            collectionByPath.put(path, collection);
            DomainType collectionType = typesByCode.get(collection.getCollectionTypeCode());
            if (collectionType != null && !typesOnPath.contains(collectionType.getCode())) {
                typesOnPath.push(collectionType.getCode());
                collectCollectionPaths(collectionType, path, typesByCode, typesOnPath);
                // Popping after the call restores the stack the caller had, so sibling collections
                // can reuse the same type.
                typesOnPath.pop();
            }
        }
    }

    /**
     * Checks one level of siblings, then each sibling's children under its own path.
     */
    private void validateElements(List<DomainElement> elements, String parentPath, List<String> regionCodes) {
        Set<Triple<String, String, String>> collectionCodeRegionVersion = new HashSet<>();
        Set<String> fullCodes = new HashSet<>();
        for (DomainElement element : elements) {
            // Counts every element at any depth, including elements that produce errors.
            elementsCount++;
            String path = parentPath + CollectionPathBuilder.getCollectionPath(element.getCollectionCode(), element.getCollectionTypeCode());
            if (!collectionByPath.containsKey(path)) {
                // Paths deeper than the recorded ones occur only below recursive types. Parents
                // are checked before their children, so the parent path is already recorded or
                // resolved when this runs.
                resolveCollectionPath(parentPath, path);
            }
            checkMultiplicity(element, collectionCodeRegionVersion, path);
            // The key joins the collection path and the element's code, e.g. /items[R]/A. The set
            // is new for each sibling list, so the same code is allowed in another collection
            // among these siblings and anywhere under other parents.
            if (!fullCodes.add(path + "/" + getFullCodeFor(element))) {
                addCritialError(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.duplicated",
                        getFullCodeFor(element), element.getCollectionCode())));
            }
            // An element without a region code passes. One with a region code must find it in
            // regionCodes, and a null list rejects every such code.
            if (StringUtils.isNotEmpty(element.getRegionCode()) && (regionCodes == null || !regionCodes.contains(element.getRegionCode()))) {
                addCritialError(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.unknownRegion",
                        element.getCode(), element.getRegionCode())));
            }
            if (element.getChildren() != null) {
                validateElements(element.getChildren().getChildElement(), path, regionCodes);
            }
        }
    }

    /**
     * Records a path below a collection whose type was not descended, when that type declares it.
     */
    private void resolveCollectionPath(String parentPath, String path) {
        DomainTypeCollection parent = collectionByPath.get(parentPath);
        // Does nothing when the parent path is itself unknown, leaving the element to be reported
        // by checkMultiplicity.
        DomainType parentType = parent == null ? null : typesByCode.get(parent.getCollectionTypeCode());
        if (parentType == null || parentType.getTypeCollections() == null) {
            return;
        }
        for (DomainTypeCollection collection : parentType.getTypeCollections().getTypeCollection()) {
            if (path.equals(parentPath + CollectionPathBuilder.getCollectionPath(collection.getCode(), collection.getCollectionTypeCode()))) {
                collectionByPath.put(path, collection);
                return;
            }
        }
    }

    /**
     * The code that must be unique among the elements of one collection.
     */
    protected String getFullCodeFor(DomainElement domainElement) {
        // Protected so a subclass can change what counts as a duplicate; here the key is the bare
        // element code.
        return domainElement.getCode();
    }

    /**
     * The element's collection must be one its parent's type declares. A single (not multiple)
     * collection takes one element.
     *
     * @param collectionCodeRegionVersion what the siblings checked so far occupy
     * @param pathToComparison            collection path of the element
     */
    protected void checkMultiplicity(DomainElement domainElement, Set<Triple<String, String, String>> collectionCodeRegionVersion,
                                     String pathToComparison) {
        DomainTypeCollection collection = collectionByPath.get(pathToComparison);
        // Only the collection code fills the triple and the other two parts stay null, so any
        // earlier sibling with the same collection code occupies it. For example, siblings A and B
        // both placed in the single collection main give an error for B.
        Triple<String, String, String> occupied = Triple.of(domainElement.getCollectionCode(), null, null);
        if (collection == null) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.noCollectionForPath",
                    domainElement.getCode(), pathToComparison)));
        } else if (!collection.isMultiple() && collectionCodeRegionVersion.contains(occupied)) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.mutipleOccurence",
                    domainElement.getCode(), domainElement.getCollectionCode())));
        }
        // Marked even after an error, so a later sibling in the same single collection is still
        // reported.
        collectionCodeRegionVersion.add(occupied);
    }

    /**
     * Number of progress steps of the import: the types, plus every element at any depth unless
     * only the definition is imported.
     */
    public int getTotal(boolean onlyDefinition) {
        // For 3 types and 10 elements this gives 3 with onlyDefinition and 13 without;
        // elementsCount stays 0 when validate skipped the elements.
        return onlyDefinition ? typesCount : typesCount + elementsCount;
    }

    public void addCritialError(XMLValidationMessage message) {
        criticalErrors.add(message);
    }

    /**
     * True once any error is recorded. A file with no types and no elements leaves it false.
     */
    public boolean hasCriticalErrors() {
        return !criticalErrors.isEmpty();
    }

    public Set<XMLValidationMessage> getCriticalErrors() {
        return criticalErrors;
    }
}
