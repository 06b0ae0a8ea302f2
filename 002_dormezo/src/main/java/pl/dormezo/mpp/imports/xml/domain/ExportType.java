package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ExportType.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ExportType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ALL"/>
 *     &lt;enumeration value="SINGLE_PRODUCT"/>
 *     &lt;enumeration value="DEFINITION_ONLY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ExportType")
@XmlEnum
public enum ExportType {

    /**
     * Constant names are the XML literals, so renaming a constant changes which input text it
     * accepts.
     */
    ALL,
    SINGLE_PRODUCT,
    DEFINITION_ONLY;

    public String value() {
        return name();
    }

    public static ExportType fromValue(String v) {
        // Throws IllegalArgumentException for unknown text and NullPointerException for null.
        return valueOf(v);
    }

}
