/*
 * Immutable description of one type attribute as it applies to a particular domain object element,
 * carrying its code, description, reference name and value type. objectId is the owning element's
 * id, and DomainObjectTreeDto.addTypeAttributes uses it to find the node.
 */
package pl.dormezo.mpp.mp.api.dto.domain.integration;

import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

/**
 * Data transfer object for domain object element type attribute minimal info
 */
public class DomainObjectElementTypeAttributeDto {
    /**
     * id is a nullable Integer, but typeAttributeId and objectId are primitive int and can never
     * be null. A caller passing a null Integer for either of them gets a NullPointerException on
     * unboxing.
     */
    private final Integer id;
    private final int typeAttributeId;
    private final int objectId;
    private final String code;
    private final String description;
    private final String refName;
    private final DomainObjectTypeAttributeValueType refType;

    public Integer getId() {
        return id;
    }

    public int getTypeAttributeId() {
        return typeAttributeId;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getRefName() {
        return refName;
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return refType;
    }

    public DomainObjectElementTypeAttributeDto(Integer id, int typeAttributeId, int objectId, String code, String description, String refName, DomainObjectTypeAttributeValueType refType) {
        this.id = id;
        this.typeAttributeId = typeAttributeId;
        this.objectId = objectId;
        this.code = code;
        this.description = description;
        this.refName = refName;
        this.refType = refType;
    }
}
