/*
 * Immutable carrier for one attribute value of a domain object element. Every field is set once in
 * the constructor and only read through getters, and no field is checked, so any of them may be
 * null. domainObjectId names the owning element, and DomainObjectTreeDto.addAttributes uses it to
 * attach the attribute to that element.
 */
package pl.dormezo.mpp.mp.api.dto.domain.integration;

/**
 * Data transfer object for domain object element attribute minimal info
 */
public class DomainObjectElementAttributeDto {
    private final Integer id;
    private final String code;
    private final String type;
    private final String value;
    private final String name;
    private final Integer domainObjectId;

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public Integer getDomainObjectId() {
        return domainObjectId;
    }

    public DomainObjectElementAttributeDto(Integer id, String code, String type, String value, String name, Integer domainObjectId) {
        this.id = id;
        this.code = code;
        this.type = type;
        this.value = value;
        this.name = name;
        this.domainObjectId = domainObjectId;
    }
}
