/*
 * Binds the attribute type's XML literals to enum constants. JAXB converts through the
 * @XmlEnumValue literals, while value and fromValue convert by hand in the same way.
 */
package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AttributeType.
 * <p>
 * <pre>
 * &lt;simpleType name="AttributeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="business"/>
 *     &lt;enumeration value="icon"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * The XML literals are the lower-case names of {@code pl.dormezo.mpp.domain.objects.DtaType}.
 */
@XmlType(name = "AttributeType")
@XmlEnum
public enum AttributeType {

    @XmlEnumValue("business")
    BUSINESS("business"),
    @XmlEnumValue("icon")
    ICON("icon");

    private final String value;

    AttributeType(String v) {
        value = v;
    }

    /**
     * Returns the XML literal, not the constant name.
     */
    public String value() {
        return value;
    }

    /**
     * Throws IllegalArgumentException for text that is not one of the XML literals.
     */
    public static AttributeType fromValue(String v) {
        for (AttributeType c : AttributeType.values()) {
            // The match is exact and case-sensitive: "business" gives BUSINESS and "Business"
            // throws. Null matches nothing and also throws.
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
