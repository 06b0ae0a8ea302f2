/*
 * Enumerates the two error policies a pack step can take, and converts each constant to and from
 * its XML text by the constant's exact name.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What a superpack step does when it meets an error: STOP ends the pack, IGNORE records the error
 * and goes on with the next work.
 * <pre>
 * &lt;simpleType name="ErrorType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="STOP"/>
 *     &lt;enumeration value="IGNORE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "ErrorType")
@XmlEnum
public enum ErrorType {

    STOP,
    IGNORE;

    public String value() {
        return name();
    }

    /**
     * Enum.valueOf matches case-sensitively, so text such as "stop" throws
     * IllegalArgumentException, and a null argument throws NullPointerException.
     */
    public static ErrorType fromValue(String v) {
        return valueOf(v);
    }

}
