/*
 * Named, ordered link from a parent DomainType (type) to the DomainType of its members
 * (collectionType), with multiple, visible and archive flags. Both ends are required.
 * DomainElement and DomainReference rows point at a collection through their own collection field,
 * and the elements and references lists are the read-only inverse sides of those links: no setters
 * and no cascade, so members are saved through their own entities.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

/**
 * Represents a link between types, basically it's a collection of type type
 * so single type can be linked to many types as it's sub-type. In other words
 * we can have multiple collections of single type within single parent type.
 */
@Entity
public class DomainTypeCollection extends IdentifiableChangeMarker {

    public static final int MAX_CODE_LENGTH = 100;

    public static final int MAX_NAME_LENGTH = 255;

    /**
     * type is the owning side of DomainType.subTypes and collectionType the owning side of
     * DomainType.collections; changing either moves this link between those lists.
     */
    @ManyToOne(fetch = LAZY, optional = false)
    private DomainType type;

    @ManyToOne(fetch = LAZY, optional = false)
    private DomainType collectionType;

    @Column(nullable = false, length = MAX_CODE_LENGTH * 2)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(nullable = false)
    private boolean multiple;

    @Column(nullable = false)
    private boolean visible;

    /**
     * Primitive int, so an unset order is stored as 0.
     */
    @Column(nullable = false)
    private int collOrder;

    @Column(nullable = false)
    private boolean archive;

    /**
     * Neither cascaded nor orphan-removing, so clearing this list deletes nothing.
     */
    @OneToMany(mappedBy = DomainElement_.COLLECTION, fetch = LAZY)
    private List<DomainElement> elements = new ArrayList<>();

    @OneToMany(mappedBy = DomainReference_.COLLECTION, fetch = LAZY)
    private List<DomainReference> references = new ArrayList<>();

    public DomainType getType() {
        return type;
    }

    public void setType(DomainType type) {
        this.type = type;
    }

    public DomainType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(DomainType collectionType) {
        this.collectionType = collectionType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getCollOrder() {
        return collOrder;
    }

    public void setCollOrder(int collOrder) {
        this.collOrder = collOrder;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public List<DomainElement> getElements() {
        return elements;
    }

    public List<DomainReference> getReferences() {
        return references;
    }

}
