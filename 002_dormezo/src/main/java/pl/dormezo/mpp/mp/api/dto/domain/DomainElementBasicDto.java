/*
 * Holds a simplified domain element: a head flag, collection id and code, parent id and region
 * version, on top of the inherited id, code and name. The longer constructors chain through the
 * shorter ones. The copy constructor and copy() both take these five fields from the source after
 * the superclass handles its own.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * Dto dla pojedynczego elementu dziedziny w postaci uproszczonej
 */
@Getter
@Setter
public class DomainElementBasicDto extends AbstractCommonDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";

    private boolean head;

    protected int collectionId;

    protected Integer parentId;

    protected String collectionCode;

    private Integer regionVersionId;

    public DomainElementBasicDto() {
        super("");
    }

    public DomainElementBasicDto(String code) {
        super(code);
    }

    /**
     * Delegates with an empty code, so id becomes -1 and only collectionId is set.
     */
    public DomainElementBasicDto(int collectionId) {
        this("", collectionId);
    }

    public DomainElementBasicDto(String code, int collectionId) {
        super(code);
        // Only this path sets id to -1; the code-only constructors leave id as the superclass sets
        // it.
        this.id = -1;
        this.collectionId = collectionId;
    }

    /**
     * Leaves collectionId at 0 and parentId, collectionCode and regionVersionId null; the
     * overloads below add regionVersionId and then collectionCode.
     */
    public DomainElementBasicDto(int id, String code, String name, boolean head) {
        super(code);
        this.id = id;
        this.name = name;
        this.head = head;
    }

    public DomainElementBasicDto(int id, String code, String name, boolean head, Integer regionVersionId) {
        this(id, code, name, head);
        this.regionVersionId = regionVersionId;
    }

    public DomainElementBasicDto(int id, String code, String name, boolean head, Integer regionVersionId,
                                 String collectionCode) {
        this(id, code, name, head, regionVersionId);
        this.collectionCode = collectionCode;
    }

    public DomainElementBasicDto(DomainElementBasicDto source) {
        super(source);
        this.collectionId = source.collectionId;
        this.head = source.head;
        this.parentId = source.parentId;
        this.collectionCode = source.collectionCode;
        this.regionVersionId = source.regionVersionId;
    }

    /**
     * Overwrites this instance in place after super.copy, so a null argument ends in an exception.
     */
    public void copy(DomainElementBasicDto previousDto) {
        super.copy(previousDto);
        this.collectionId = previousDto.collectionId;
        this.head = previousDto.head;
        this.parentId = previousDto.parentId;
        this.collectionCode = previousDto.collectionCode;
        this.regionVersionId = previousDto.regionVersionId;
    }

    /**
     * Lombok generates isHead for the head field; this returns its negation.
     */
    public boolean isNotHead() {
        return !isHead();
    }

    @Override
    public String toString() {
        return "DomainElementBasicDto [head=" + head + ", collectionId=" + collectionId + ", parentId=" + parentId
                + ", collectionCode=" + collectionCode + ", regionVersionId=" + regionVersionId + ", id=" + id
                + ", code=" + code + ", name=" + name + "]";
    }
}
