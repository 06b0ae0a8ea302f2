/*
 * Node of a domain object tree. The id, code, name and parentId are fixed at construction, while
 * the type, attributes, type attributes and children are filled in afterwards. DomainObjectTreeDto
 * indexes nodes by id and links them through parentId. It pushes types and attributes onto the
 * matching node by calling setType, addAttribute and addTypeAttribute.
 */
package pl.dormezo.mpp.mp.api.dto.domain.integration;

import java.util.ArrayList;
import java.util.List;

/**
 * Data transfer object for domain object element with type, attributes type attributes and children minimal info
 */
public class DomainObjectElementDto {
    private final Integer id;
    private final String code;
    private final String name;
    private final Integer parentId;
    /**
     * Stays null until setType is called, and a later call replaces the earlier type.
     */
    private DomainObjectElementTypeDto type;
    /**
     * The lists start empty, never null. Their getters hand out these same live lists, so callers
     * can change a node's contents directly through them.
     */
    private List<DomainObjectElementAttributeDto> attributes = new ArrayList<>();
    private List<DomainObjectElementTypeAttributeDto> typeAttributes = new ArrayList<>();
    private List<DomainObjectElementDto> children = new ArrayList<>();

    public void setType(DomainObjectElementTypeDto type) {
        this.type = type;
    }

    public void addAttribute(DomainObjectElementAttributeDto attr) {
        attributes.add(attr);
    }

    public void addTypeAttribute(DomainObjectElementTypeAttributeDto attr) {
        typeAttributes.add(attr);
    }

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getParentId() {
        return parentId;
    }

    public DomainObjectElementTypeDto getType() {
        return type;
    }

    public List<DomainObjectElementAttributeDto> getAttributes() {
        return attributes;
    }

    public List<DomainObjectElementTypeAttributeDto> getTypeAttributes() {
        return typeAttributes;
    }

    public List<DomainObjectElementDto> getChildren() {
        return children;
    }

    public DomainObjectElementDto(Integer id, String code, String name, Integer parentId) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.parentId = parentId;
    }
}
