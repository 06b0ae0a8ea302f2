/*
 * Lombok generates all the accessors. getCollectionType returns typeCode, so both names refer to
 * the same value. The children types and attribute definitions start as empty lists and can be
 * replaced through the setters.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A domain type collection as cached: the collection (code, name, order, flags) of a parent type,
 * and through its element type the sub-collections and attribute definitions of its elements.
 * Root collections (of the root type) have the root type's code as their parent type code, as the
 * collections the database lists for the root type do.
 */
@Getter
@Setter
public class HyperonDomainObjectTypeImpl implements HyperonDomainObjectType {

    private Integer id;
    private String code;
    private String name;
    /** Code of the element type. */
    private String typeCode;
    /** Nature of the element type (PRODUCT, COVER, ...), may be null. */
    private String typeNature;
    private String parentTypeCode;
    /** Whether this is a collection of the root type. */
    private boolean rootCollection;
    private int order;
    /**
     * Decides, in HyperonDomainObjectImpl.getPath, whether an element is named by its code or by
     * the collection code alone.
     */
    private boolean multiple;
    private boolean visible;
    private List<HyperonDomainObjectType> childrenTypes = new ArrayList<>();
    private List<HyperonAttributeDefinition> attributeDefinitions = new ArrayList<>();

    @Override
    public String getCollectionType() {
        return typeCode;
    }

    @Override
    public String toString() {
        // Example: parent type "policy", code "risks" and type "risk" give "policy.risks:risk";
        // without a parent type code the result is "risks:risk".
        return (parentTypeCode == null ? "" : parentTypeCode + ".") + code + ":" + typeCode;
    }
}
