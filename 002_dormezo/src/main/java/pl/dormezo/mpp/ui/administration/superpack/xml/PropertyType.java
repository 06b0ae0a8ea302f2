/*
 * Lists the three kinds of property value, bound by JAXB to the XML enumeration of the same names.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of a superpack property's value. A DATE property's format is a SimpleDateFormat pattern; the
 * format of the others is a regular expression the value must match, and a NUMBER must also parse as
 * a number.
 * <pre>
 * &lt;simpleType name="PropertyType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="TEXT"/>
 *     &lt;enumeration value="NUMBER"/>
 *     &lt;enumeration value="DATE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "PropertyType")
@XmlEnum
public enum PropertyType {

    TEXT,
    NUMBER,
    DATE;

    /**
     * Same as name(), since the constants carry no separate XML value.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf matches names exactly, so "text" or any other unknown string throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static PropertyType fromValue(String v) {
        return valueOf(v);
    }

}
