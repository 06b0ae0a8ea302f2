/*
 * Editable attribute of a domain type, holding its nature, order, group and a default value kept
 * in a DomainTypeValueDto. getValue, setValue, getRefName and getRefType delegate to that held
 * object, so the $p/$f text form is parsed and rebuilt there. Instances created from nothing or
 * from a code alone start with id -1 and business nature. The copy constructor builds a fresh
 * default-value object, while copy() shares the other attribute's one.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DtaType;

@Getter
@Setter
@ToString(callSuper = true)
public class DomainTypeAttributeDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_GROUP_NAME = "groupName";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    /**
     * Maps to "value", the getValue/setValue pair, not to the defaultValue field.
     */
    public static final String PROPERTY_DEFAULT_VALUE = "value";
    public static final String PROPERTY_SYS_PROD_TYPE = "typeSysProd";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    private DtaType attributeNature;
    private int attrOrder;
    /**
     * Starts as an empty value (null type and name), so the delegating accessors work on instances
     * built without a default; the copy constructor keeps this empty object when the source's
     * value is null.
     */
    private DomainTypeValueDto defaultValue = new DomainTypeValueDto();
    private String groupName;
    private int groupOrder;

    public DomainTypeAttributeDto() {
        this("");
    }

    public DomainTypeAttributeDto(String code) {
        super(code);
        attributeNature = DtaType.business;
        id = -1;
    }

    public DomainTypeAttributeDto(DomainTypeAttributeDto source) {
        super(source);
        attributeNature = source.attributeNature;
        attrOrder = source.attrOrder;
        groupName = source.groupName;
        groupOrder = source.groupOrder;
        DomainTypeValueDto sourceDefaultValue = source.defaultValue;
        if (sourceDefaultValue != null) {
            // A new object, so later edits to either attribute's default do not reach the other;
            // the constructor trims the name, e.g. "  RATE " becomes "RATE" and a blank name
            // becomes null.
            defaultValue = new DomainTypeValueDto(sourceDefaultValue.getRefType(), sourceDefaultValue.getRefName());
        }
    }

    public DomainTypeAttributeDto(int id,
                                  String code,
                                  String name,
                                  DtaType attributeNature,
                                  int attrOrder,
                                  DomainObjectTypeAttributeValueType defaultType,
                                  String defaultValue,
                                  String groupName,
                                  int groupOrder,
                                  Date createdDate,
                                  String createdBy,
                                  Date modifiedDate,
                                  String modifiedBy,
                                  String typeCode,
                                  String typeName,
                                  int typeId) {
        super(code);
        this.id = id;
        this.name = name;
        this.attributeNature = attributeNature;
        this.attrOrder = attrOrder;
        // A blank defaultValue string becomes a null name here, so getValue then returns null.
        this.defaultValue = new DomainTypeValueDto(defaultType, defaultValue);
        this.groupName = groupName;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedDate = modifiedDate;
        this.modifiedBy = modifiedBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.groupOrder = groupOrder;
    }

    public String getValue() {
        return defaultValue.getValue();
    }

    public void setValue(String value) {
        // Parses the text, e.g. "$p RATE" gives type PARAMETER and name "RATE", "abc" gives
        // LITERAL "abc", and blank text clears both.
        defaultValue.setBasedOnValue(value);
    }

    public String getRefName() {
        return defaultValue.getRefName();
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return defaultValue.getRefType();
    }

    /**
     * Takes the other attribute's default-value object itself, not a copy, so a later setValue on
     * either one changes both. attrOrder is not taken from the other attribute and keeps its
     * current value.
     */
    public void copy(DomainTypeAttributeDto previousAttribute) {
        super.copy(previousAttribute);
        this.attributeNature = previousAttribute.getAttributeNature();
        this.defaultValue = previousAttribute.getDefaultValue();
        this.groupName = previousAttribute.getGroupName();
        this.groupOrder = previousAttribute.getGroupOrder();
    }

}
