/*
 * Describes one node of a domain tree: id, code, name, flags for visibility, multiplicity,
 * collection membership and children, plus the collection's code and parent type code. Every field
 * except order is final and fixed by a constructor, while order is set afterwards through the
 * fluent withOrder.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainTreeElementDto extends AbstractCommonDto {
    private final boolean visible;
    private final boolean multiple;
    private final String collectionCode;
    private final String collectionParentTypeCode;
    private final boolean collection;
    private final boolean hasChildren;
    /**
     * The only field that can change after construction; Lombok's generated equals and hashCode
     * include it, so calling withOrder on an element already held in a hash-based set changes its
     * hash.
     */
    protected int order;

    public DomainTreeElementDto(int id,
                                String code,
                                String name,
                                boolean visible,
                                boolean multiple,
                                String collectionCode,
                                String collectionParentTypeCode,
                                boolean isCollection,
                                boolean withChildren) {
        // The parent constructor takes only the code, so the inherited id and name are assigned
        // directly afterwards.
        super(code);
        this.id = id;
        this.name = name;
        this.visible = visible;
        this.multiple = multiple;
        this.collectionCode = collectionCode;
        this.collectionParentTypeCode = collectionParentTypeCode;
        this.collection = isCollection;
        this.hasChildren = withChildren;
    }

    public DomainTreeElementDto(int id,
                                String code,
                                String name,
                                boolean visible,
                                boolean multiple,
                                String collectionCode,
                                String collectionParentTypeCode) {
        // Uses collection and hasChildren both true as defaults; subclasses that need other values
        // call the full constructor.
        this(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, true, true);
    }

    /**
     * Mutates this instance and returns it, so creation and ordering chain, e.g. new
     * DomainTreeElementDto(...).withOrder(3).
     */
    public DomainTreeElementDto withOrder(int order) {
        this.order = order;
        return this;
    }

}
