/*
 * Holds one extra attribute of a domain element. Its value lives in a DomainTypeValueDto that
 * keeps the value kind and the raw text separately. The String accessors getValue and setValue
 * work with the prefixed form, while getValueType and getRawValue expose the two parts. The three
 * setLiteral/setCascade setters replace the whole value object.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

/**
 * An extra attribute of a domain element: code, name, data type and a value that is a literal or a
 * reference to a parameter ("$p name") or function ("$f name").
 */
public class DomainElementExtraAttrDto {

    @Getter
    @Setter
    private int id;

    @Getter
    @Setter
    private String code;

    @Getter
    @Setter
    private String name;

    /**
     * Data type of the value (string, integer, number, date, boolean).
     */
    @Getter
    @Setter
    private String type;

    /**
     * Starts as an empty value so the accessors never meet a null holder, even after the
     * no-argument constructor.
     */
    private DomainTypeValueDto value = new DomainTypeValueDto();

    public DomainElementExtraAttrDto() {
    }

    public DomainElementExtraAttrDto(String code) {
        this.code = code;
    }

    /**
     * A copy with its own value.
     */
    public DomainElementExtraAttrDto(DomainElementExtraAttrDto source) {
        this.id = source.id;
        this.code = source.code;
        this.name = source.name;
        this.type = source.type;
        // A new value is built from the source's kind and name, so changing one copy's value does
        // not change the other.
        this.value = new DomainTypeValueDto(source.value.getRefType(), source.value.getRefName());
    }

    public DomainElementExtraAttrDto(int id, String code, String name, String type,
                                     DomainObjectTypeAttributeValueType valueType, String rawValue) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.type = type;
        // id is a primitive, so an attribute built without it has id 0.
        this.value = new DomainTypeValueDto(valueType, rawValue);
    }

    /**
     * The value with its prefix, e.g. "$p rate" for a parameter, plain text for a literal.
     */
    public String getValue() {
        return value.getValue();
    }

    /**
     * Parses the prefixed text; blank text clears the value.
     */
    public void setValue(String text) {
        // The holder decides the kind from the prefix, so the same text can turn a literal into a
        // parameter or function reference.
        value.setBasedOnValue(text);
    }

    /**
     * Kind of the value (LITERAL, PARAMETER or FUNCTION), null when there is none.
     */
    public DomainObjectTypeAttributeValueType getValueType() {
        return value.getRefType();
    }

    /**
     * The value without its prefix (the literal, or the name of the parameter or function).
     */
    public String getRawValue() {
        return value.getRefName();
    }

    public void setLiteral(String literal) {
        // A fresh holder is made instead of mutating the old one, so a holder already handed out
        // keeps its previous value.
        value = new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, literal);
    }

    public void setCascadeToParameter(String parameterName) {
        value = new DomainTypeValueDto(DomainObjectTypeAttributeValueType.PARAMETER, parameterName);
    }

    public void setCascadeToFunction(String functionName) {
        value = new DomainTypeValueDto(DomainObjectTypeAttributeValueType.FUNCTION, functionName);
    }

    @Override
    public String toString() {
        // Shows the prefixed form of the value, e.g. "$p rate" for a parameter reference.
        return "DomainElementExtraAttrDto#" + id + "[" + code + ", " + type + ", " + getValue() + "]";
    }
}
