package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TypeNature.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TypeNature">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PRODUCT"/>
 *     &lt;enumeration value="COVER"/>
 *     &lt;enumeration value="INSURANCE_OBJECT"/>
 *     &lt;enumeration value="COMPLEX_COVER"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "TypeNature")
@XmlEnum
public enum TypeNature {

    /**
     * Constant names are the XML literals, so renaming a constant changes which input text it
     * accepts and what gets written.
     */
    PRODUCT,
    COVER,
    INSURANCE_OBJECT,
    COMPLEX_COVER;

    public String value() {
        return name();
    }

    public static TypeNature fromValue(String v) {
        // Throws IllegalArgumentException for unknown or wrongly cased text, NullPointerException
        // for null.
        return valueOf(v);
    }

}
