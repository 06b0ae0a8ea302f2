/*
 * Immutable type label for one domain object element. objectId is the id of the element it belongs
 * to, and DomainObjectTreeDto.addTypes looks that element up by it to call setType.
 */
package pl.dormezo.mpp.mp.api.dto.domain.integration;

/**
 * Data transfer object for domain object element type minimal info
 */
public class DomainObjectElementTypeDto {
    private final Integer id;
    private final String name;
    private final Integer objectId;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public DomainObjectElementTypeDto(Integer id, String name, Integer objectId) {
        this.id = id;
        this.name = name;
        this.objectId = objectId;
    }
}
