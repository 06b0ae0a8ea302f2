/*
 * Editable collection entry of a domain type: multiplicity and visibility flags, an order, and the
 * id of the collection's element type. The element type is not stored as an object.
 * getCollectionType assembles a TypeChildDto from collectionTypeId and the inherited typeCode and
 * typeName, and setCollectionType splits one back into those three fields. Instances built from
 * nothing or from a code alone start with id -1.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DomainTypeCollectionDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_MULTIPLE = "multiple";
    public static final String PROPERTY_VISIBLE = "visible";
    /**
     * Maps to the getCollectionType/setCollectionType pair, not to a field.
     */
    public static final String PROPERTY_COLLECTION_TYPE_ID_CODE = "collectionType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    /**
     * An Integer so that null can mean no element type; getCollectionType then returns null.
     */
    private Integer collectionTypeId;
    private boolean multiple;
    private boolean visible;
    private int collOrder;

    public DomainTypeCollectionDto() {
        this("");
    }

    public DomainTypeCollectionDto(String code) {
        super(code);
        id = -1;
    }

    public DomainTypeCollectionDto(int id, String code, String name, boolean multiple, boolean visible, int collOrder,
                                   Date createdDate, String createdBy, Date modifiedDate, String modifiedBy,
                                   String typeCode, String typeName, int typeId, int collectionTypeId) {
        super(code);
        this.id = id;
        this.name = name;
        this.multiple = multiple;
        this.visible = visible;
        this.collOrder = collOrder;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.collectionTypeId = collectionTypeId;
    }


    /**
     * Copies the same four fields as copy(), after the parent has copied its own.
     */
    public DomainTypeCollectionDto(DomainTypeCollectionDto source) {
        super(source);
        this.collectionTypeId = source.collectionTypeId;
        this.multiple = source.multiple;
        this.collOrder = source.collOrder;
        this.visible = source.visible;
    }

    public TypeChildDto getCollectionType() {
        if (collectionTypeId == null) {
            return null;
        }

        // The object starts with this collection's code, but the code is replaced by typeCode
        // below, so the result carries the type's id, code and name. A new object is built on each
        // call, so changing it does not write back; use setCollectionType for that.
        TypeChildDto typeChild = new TypeChildDto(code);
        typeChild.setId(collectionTypeId);
        typeChild.setName(typeName);
        typeChild.setCode(typeCode);
        return typeChild;
    }

    /**
     * For example, a type with id 7, code "ADDR" and name "Address" sets collectionTypeId 7,
     * typeCode "ADDR" and typeName "Address". Null clears all three, so getCollectionType returns
     * null afterwards.
     */
    public void setCollectionType(TypeChildDto dto) {
        if (dto == null) {
            this.collectionTypeId = null;
            this.typeCode = null;
            this.typeName = null;
        } else {
            this.collectionTypeId = dto.getId();
            this.typeCode = dto.getCode();
            this.typeName = dto.getName();
        }
    }

    public void  copy(DomainTypeCollectionDto previousDto) {
        super.copy(previousDto);
        this.collectionTypeId = previousDto.collectionTypeId;
        this.multiple = previousDto.multiple;
        this.collOrder = previousDto.collOrder;
        this.visible = previousDto.visible;
    }
}
