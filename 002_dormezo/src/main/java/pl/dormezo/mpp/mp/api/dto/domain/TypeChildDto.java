/*
 * Adds the id, code and name of the owning type to the time-marker DTO. These fields go through
 * the copy constructor, copy and toString after the parent's fields, following the same chain the
 * parent uses.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

/**
 * A domain DTO that belongs to a domain type (an attribute or a collection of the type); it
 * carries the id, code and name of that type.
 */
public class TypeChildDto extends AbstractTimeMarkerDto {

    private static final long serialVersionUID = 1L;

    protected Integer typeId;

    protected String typeCode;

    protected String typeName;

    public TypeChildDto(String code) {
        super(code);
    }

    /**
     * The parent constructor copies the common fields and markers first; only the three type
     * fields are copied here.
     */
    public TypeChildDto(TypeChildDto source) {
        super(source);
        this.typeId = source.typeId;
        this.typeCode = source.typeCode;
        this.typeName = source.typeName;
    }

    /**
     * Copies the common fields, the change markers and the type from the other object.
     */
    public void copy(TypeChildDto previous) {
        // The parent copy runs first, so after this call the whole object matches previous.
        super.copy(previous);
        this.typeId = previous.typeId;
        this.typeCode = previous.typeCode;
        this.typeName = previous.typeName;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        // Extends the marker text from the parent, giving one line that covers every level.
        return super.toString() + ", typeId=" + typeId + ", typeCode=" + typeCode + ", typeName=" + typeName;
    }
}
