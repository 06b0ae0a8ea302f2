/*
 * Binds the properties root of pack-property.xml to Java through JAXB: unmarshalling fills one
 * Properties with one Property per property element, in file order, and marshalling writes them
 * back the same way. With field access JAXB reads and writes the protected fields directly, so the
 * getters and setters serve the program's own code. Attribute text stays as strings, except type,
 * which JAXB turns into a PropertyType constant.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java content of the {@code properties} root of pack-property.xml (schema/properties.xsd): the
 * properties a superpack asks for before it runs. Each value replaces the {@code ${code}}
 * placeholders of pack.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"property"})
@XmlRootElement(name = "properties")
public class Properties implements Serializable {

    // Set explicitly, so the serialized form is not rejected after changes that leave the fields
    // alone.
    private final static long serialVersionUID = 1L;
    // Can stay null after unmarshalling a file with no property element. There is no setter, so
    // properties are added through the list that getProperty returns.
    @XmlElement(name = "property")
    protected List<Properties.Property> property;

    /**
     * The live list, in file order; created on first access.
     */
    public List<Properties.Property> getProperty() {
        // Creating the list here means callers never see null, whether the file had no property
        // element or the Properties is new.
        if (property == null) {
            property = new ArrayList<Properties.Property>();
        }
        return this.property;
    }

    /**
     * One property: its code (the placeholder name), the label shown when asking for it, the type
     * and format its value must have (with the message shown when it has not), an optional range,
     * and the value, which may come with a default.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Property implements Serializable {

        private final static long serialVersionUID = 1L;
        /**
         * required only marks the attribute in the generated schema; unmarshalling without schema
         * validation leaves the field of an absent attribute null.
         */
        @XmlAttribute(name = "code", required = true)
        protected String code;
        @XmlAttribute(name = "label", required = true)
        protected String label;
        /**
         * Filled from the attribute text through PropertyType, whose constant names must match the
         * XML literals exactly, including case.
         */
        @XmlAttribute(name = "type", required = true)
        protected PropertyType type;
        @XmlAttribute(name = "format", required = true)
        protected String format;
        @XmlAttribute(name = "formatValidationMsg", required = true)
        protected String formatValidationMsg;
        /**
         * min, max and propertyValue are optional and stay null when absent; their text is kept as
         * written, not parsed by type.
         */
        @XmlAttribute(name = "min")
        protected String min;
        @XmlAttribute(name = "max")
        protected String max;
        @XmlAttribute(name = "propertyValue")
        protected String propertyValue;

        public String getCode() {
            return code;
        }

        public void setCode(String value) {
            this.code = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String value) {
            this.label = value;
        }

        public PropertyType getType() {
            return type;
        }

        public void setType(PropertyType value) {
            this.type = value;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String value) {
            this.format = value;
        }

        public String getFormatValidationMsg() {
            return formatValidationMsg;
        }

        public void setFormatValidationMsg(String value) {
            this.formatValidationMsg = value;
        }

        public String getMin() {
            return min;
        }

        public void setMin(String value) {
            this.min = value;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String value) {
            this.max = value;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public void setPropertyValue(String value) {
            this.propertyValue = value;
        }
    }
}
