/*
 * Mutable node of a domain element tree, built in one chained expression because every add method
 * returns this. Its identity fields are fixed at construction, while region and version codes are
 * optional. It also holds child nodes, two lazily created attribute lists and references to other
 * elements. Equality and hash code use only the scalar fields, so nodes that differ only in
 * children, attributes or references compare equal.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Adding children, attributes or references never changes hashCode, but setting a region or
 * version code does.
 */
@Getter
@EqualsAndHashCode(exclude = {"children", "attr", "localAttr", "references"})
public class DomainElementModel {
    private final String code;
    private final String name;
    private final Integer collectionId;
    private final String collectionCode;
    private final String collectionTypeCode;
    private final Integer parentId;
    private String regionCode;
    private String versionCode;
    private final Collection<DomainElementModel> children = new ArrayList<>();
    // attr and localAttr stay null until their first add, so their getters return null, not an
    // empty list, for nodes without attributes.
    private List<DomainAttributeModel> attr;
    private List<DomainAttributeModel> localAttr;
    private List<DomainElementRefModel> references = new ArrayList<>();


    public DomainElementModel(String code, String name, Integer collectionId, String collectionCode, String collectionTypeCode, Integer parentId) {
        this.code = code;
        this.name = name;
        this.collectionId = collectionId;
        this.collectionCode = collectionCode;
        this.collectionTypeCode = collectionTypeCode;
        this.parentId = parentId;
    }

    // A null or blank code is ignored, so it cannot clear a value that is already set.
    public DomainElementModel addRegionCode(String regionCode) {
        if (StringUtils.isNotBlank(regionCode)) {
            this.regionCode = regionCode;
        }
        return this;
    }

    public DomainElementModel addVersionCode(String versionCode) {
        if (StringUtils.isNotBlank(versionCode)) {
            this.versionCode = versionCode;
        }
        return this;
    }

    // Appends without removing duplicates; a null argument makes addAll throw
    // NullPointerException.
    public DomainElementModel addChildren(Collection<DomainElementModel> children) {
        this.children.addAll(children);
        return this;
    }

    public DomainElementModel addAttribute(DomainAttributeModel attribute) {
        if (attr == null) {
            attr = new ArrayList<>();
        }
        attr.add(attribute);
        return this;
    }

    public DomainElementModel addLocalAttribute(DomainAttributeModel attribute) {
        if (localAttr == null) {
            localAttr = new ArrayList<>();
        }
        localAttr.add(attribute);
        return this;
    }

    public DomainElementModel addReference(DomainElementRefModel reference) {
        this.references.add(reference);
        return this;
    }

    public DomainElementModel addReferences(Collection<DomainElementRefModel> givenReferences) {
        this.references.addAll(givenReferences);
        return this;
    }

    // True once at least one reference has been added, whether singly or in bulk.
    public boolean isReference() {
        return !references.isEmpty();
    }

    // A node without parentId counts as a root, whether or not it also sits in another node's
    // children.
    public boolean isRoot() {
        return this.parentId == null;
    }
}
