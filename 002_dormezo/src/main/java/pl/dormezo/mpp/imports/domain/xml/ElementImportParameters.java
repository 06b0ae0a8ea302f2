/*
 * Holds the state of one level of a hierarchical element import: the collection found for the
 * current XML position, the stored elements there that are not yet matched, and whether the
 * position lies inside the imported product. A root instance gets the collection tree and type
 * attributes, and getParametersForChild derives a child level that shares those maps and the
 * product collection set. getCollection must run before getParametersForChild, because the child
 * takes its collection path from it. setElements loads the stored elements, getElement and
 * removeElement consume matches, and getElementsToDelete returns what is left.
 */
package pl.dormezo.mpp.imports.domain.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.TypeNature;

public class ElementImportParameters {

    /**
     * Collections keyed by full path, which is the parent path followed by CollectionPathBuilder
     * segments; children share this map by reference.
     */
    private Map<String, DomainTypeCollection> collectionsTree;
    private String xmlParentPath;
    private String collectionParentPath;
    /**
     * Keyed by collection type id, a dash and the attribute code, matching the lookup in
     * getTypeAttribute.
     */
    private Map<String, DomainTypeAttribute> typeAttributes;
    /**
     * Stored elements at this level, keyed by element identifier; entries still present after
     * matching are the ones reported for deletion.
     */
    private Map<String, ElementHolder> elements = new HashMap<>();
    /**
     * Written by getCollection and read by the private child constructor; if getCollection was
     * never called, creating a child throws NullPointerException.
     */
    private StringBuilder childCollectionParentPath;
    /**
     * Type id of the last collection found by getCollection; it is null until one is found and is
     * not cleared when a later lookup fails.
     */
    private Integer typeId;
    private boolean deleteUnused;
    private boolean oneProduct;
    /**
     * Keys of PRODUCT-nature collections, built as collection code, dash, collection type code;
     * one set instance is shared down the whole tree.
     */
    private Set<String> productCollections = new HashSet<>();
    private String productPath;
    private boolean insideProduct;

    public ElementImportParameters(Map<String, DomainTypeCollection> collectionsTree, Map<String, DomainTypeAttribute> typeAttributes,
                                   String xmlParentPath, String collectionParentPath, boolean deleteUnused, Boolean oneProduct) {
        this.collectionsTree = collectionsTree;
        this.typeAttributes = typeAttributes;
        this.xmlParentPath = xmlParentPath;
        this.collectionParentPath = collectionParentPath;
        this.deleteUnused = deleteUnused;
        this.oneProduct = oneProduct != null && oneProduct;
        getProductCollection();
    }

    private ElementImportParameters(String xmlParentPath, ElementImportParameters parent) {
        this.xmlParentPath = xmlParentPath;
        this.collectionsTree = parent.collectionsTree;
        this.typeAttributes = parent.typeAttributes;
        this.collectionParentPath = parent.childCollectionParentPath.toString();
        this.deleteUnused = parent.deleteUnused;
        this.oneProduct = parent.oneProduct;
        this.productCollections = parent.productCollections;
        this.productPath = parent.productPath;
        // A child created for the product element gets an XML path equal to the parent's
        // productPath, since both are built by getElementIdentifier; from there the flag passes to
        // every deeper level.
        this.insideProduct = parent.insideProduct || (parent.productPath != null && xmlParentPath.equals(parent.productPath));
    }

    /**
     * Scans the tree once; a PRODUCT-nature collection coded PRD whose type is coded T1 yields
     * PRD-T1. Nothing is scanned if the set already holds entries.
     */
    private void getProductCollection() {
        if(productCollections.isEmpty()) {
            for(Map.Entry<String, DomainTypeCollection> collEntry : collectionsTree.entrySet()) {
                TypeNature nature = collEntry.getValue().getCollectionType().getTypeNature();
                if(TypeNature.PRODUCT == nature) {
                    productCollections.add(collEntry.getValue().getCode() + "-" + collEntry.getValue().getCollectionType().getCode());
                }
            }
        }
    }

    public ElementImportParameters() {}

    public String getXmlParentPath() {
        return xmlParentPath;
    }

    public void setXmlParentPath(String xmlParentPath) {
        this.xmlParentPath = xmlParentPath;
    }

    public String getCollectionParentPath() {
        return collectionParentPath;
    }

    /**
     * Clears the map, then groups the elements by identifier under the current xmlParentPath, so
     * all region versions of one element share a holder.
     */
    public void setElements(List<DomainElement> childrenEntityOf) {
        this.elements.clear();
        for (DomainElement element : childrenEntityOf) {
            putElement(xmlParentPath, elements, element);
        }
    }

    /**
     * Path and code are joined without a separator: xmlParentPath P, code E1 and collection COL
     * give PE1-COL, and a child level with that path extends it further.
     */
    private String getElementIdentifier(String xmlParentPath, String elementCode, String collectionCode) {
        return xmlParentPath + elementCode + '-' + collectionCode;
    }

    private void putElement(String parentPath, Map<String, ElementHolder> elements, DomainElement element) {
        String elementIdentifier = getElementIdentifier(parentPath, element);
        ElementHolder elementHolder = elements.computeIfAbsent(elementIdentifier, dummy -> new ElementHolder());
        elementHolder.put(element);
    }

    private String getElementIdentifier(String parentPath, DomainElement element) {
        return getElementIdentifier(parentPath, element.getCode(), element.getCollection().getCode());
    }

    /**
     * Returns a copy of every stored version for this code and collection, or an empty list; a
     * missing key does not add a holder to the map.
     */
    public Collection<DomainElement> getElement(String code, String collectionCode) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        return elements.getOrDefault(elementIdentifier, new ElementHolder()).getAllElements();
    }

    public void removeElement(String code, String collectionCode) {
        removeElement(code, collectionCode, null);
    }

    /**
     * A null or empty versionNumber removes the element stored without a region version; once the
     * holder is empty its key is dropped, so getElementsToDelete no longer reports it.
     */
    public void removeElement(String code, String collectionCode, String versionNumber) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        if (elements.containsKey(elementIdentifier)) {
            removeElementThatMatchesGivenVersion(elementIdentifier, versionNumber);
        }
    }

    private void removeElementThatMatchesGivenVersion(String elementIdentifier, String versionNumber) {
        elements.get(elementIdentifier).remove(versionNumber);
        if(elements.get(elementIdentifier).isEmpty()) {
            elements.remove(elementIdentifier);
        }
    }

    /**
     * The candidate child path is stored before the lookup so getParametersForChild can use it. If
     * no collection is found, that path is kept as built and typeId keeps its previous value.
     */
    public DomainTypeCollection getCollection(String collectionCode, String collectionTypeCode) {
        this.childCollectionParentPath = new StringBuilder(collectionParentPath).append(CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode));
        DomainTypeCollection collection = collectionsTree.get(childCollectionParentPath.toString());
        if(collection == null) {
            // sprawdzmy czy istnieje kolekcja o identycznych kodzie i typie kolekcji jak rodzic. wtedy przeskakujemy o 1 poziom wyzej do kompletnie tej samej kolekcji
            String[] tokens = childCollectionParentPath.toString().split("/");
            if (tokens.length >= 2 && tokens[tokens.length - 1].equals(tokens[tokens.length - 2])) {
                collection = collectionsTree.get(collectionParentPath);
                if (collection != null) {
                    this.childCollectionParentPath = new StringBuilder(collectionParentPath);
                }
            }
        }
        if(collection != null) {
            typeId = collection.getCollectionType().getId();
        }
        return collection;
    }

    /**
     * Looks up a path two segments below collectionParentPath without changing
     * childCollectionParentPath or typeId, so later children are unaffected.
     */
    public DomainTypeCollection getCollection(String parentCollectionCode, String parentCollectionTypeCode, String collectionCode, String collectionTypeCode) {
        String collectionPath = collectionParentPath
                + CollectionPathBuilder.getCollectionPath(parentCollectionCode, parentCollectionTypeCode)
                + CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        return collectionsTree.get(collectionPath);
    }

    /**
     * The child's XML path is this level's identifier for the element, so identifiers of deeper
     * elements start with those of their ancestors.
     */
    public ElementImportParameters getParametersForChild(String code, String collectionCode) {
        return new ElementImportParameters(getElementIdentifier(xmlParentPath, code, collectionCode), this);
    }

    /**
     * Uses the typeId from the last successful getCollection; before one, the key starts with the
     * text null.
     */
    public DomainTypeAttribute getTypeAttribute(String attributeCode) {
        return typeAttributes.get(typeId + "-" + attributeCode);
    }

    public boolean isDeleteUnused() {
        return deleteUnused;
    }

    /**
     * Returns a new flat list of every version in every holder that removeElement left in place.
     */
    public List<DomainElement> getElementsToDelete() {
        if (elements.isEmpty()) {
            return new ArrayList<>();
        }
        return elements.values()
                .stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .collect(Collectors.toList());
    }

    public boolean isOneProduct() {
        return oneProduct;
    }

    /**
     * Records the product identifier only in one-product mode and only for an element whose
     * collection key is in productCollections; a later matching element replaces it.
     */
    public void setProductPath(DomainElement element) {
        if (oneProduct) {
            if(productCollections.contains(element.getCollection().getCode() + "-" + element.getCollection().getCollectionType().getCode())) {
                productPath = getElementIdentifier(xmlParentPath, element.getCode(), element.getCollection().getCode());
            }
        }
    }

    public boolean isChildOfImportedProduct(DomainElement elementToDelete) {
        if (productPath == null) {
            return false;
        }
        // The product itself, or any element on a level below the recorded product identifier.
        return insideProduct || getElementIdentifier(xmlParentPath, elementToDelete.getCode(), elementToDelete.getCollection().getCode()).equals(productPath);
    }

    /**
     * Keeps the region versions of one element keyed by version number, with an element that has
     * no region version under a fixed key; putting an element under an existing key replaces the
     * old one.
     */
    private class ElementHolder {

        private static final String GLOBAL_IDENTIFIER = "global_identifier";
        private Map<String, DomainElement> versionToElementMapping = new HashMap<>();

        void put(DomainElement element) {
            if (Objects.isNull(element.getRegionVersion())) {
                versionToElementMapping.put(GLOBAL_IDENTIFIER, element);
            } else {
                versionToElementMapping.put(element.getRegionVersion().getNumber(), element);
            }
        }

        Collection<DomainElement> getAllElements() {
            return new ArrayList<>(versionToElementMapping.values());
        }

        boolean isEmpty() {
            return versionToElementMapping.isEmpty();
        }

        void remove(String versionNumber) {
            versionToElementMapping.remove(StringUtils.isEmpty(versionNumber) ? GLOBAL_IDENTIFIER : versionNumber);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ElementHolder that = (ElementHolder) o;
            return Objects.equals(versionToElementMapping, that.versionToElementMapping);
        }

        @Override
        public int hashCode() {
            return Objects.hash(versionToElementMapping);
        }
    }
}
