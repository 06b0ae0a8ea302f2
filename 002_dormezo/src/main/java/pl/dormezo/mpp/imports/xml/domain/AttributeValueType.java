package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AttributeValueType.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AttributeValueType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="FUNCTION"/>
 *     &lt;enumeration value="PARAMETER"/>
 *     &lt;enumeration value="LITERAL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "AttributeValueType")
@XmlEnum
public enum AttributeValueType {

    /**
     * Constant names double as the XML literals, so renaming a constant changes which input text
     * it accepts and what gets written.
     */
    FUNCTION,
    PARAMETER,
    LITERAL;

    public String value() {
        return name();
    }

    public static AttributeValueType fromValue(String v) {
        // Throws IllegalArgumentException for unknown or wrongly cased text, NullPointerException
        // for null.
        return valueOf(v);
    }

}
