package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainAttribute complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}attributeCode"/>
 *         &lt;element ref="{}refType"/>
 *         &lt;element ref="{}refName"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttribute", propOrder = {"attributeCode", "refType", "refName"})
public class DomainAttribute implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. Every field must
    // stay named in propOrder, or building the JAXBContext fails; propOrder also fixes element
    // order on output.
    private final static long serialVersionUID = 100L;
    // required = true is not checked when unmarshalling without a schema, so all three fields can
    // still be null.
    @XmlElement(required = true)
    protected String attributeCode;
    // Carried in XML as the bare constant name, for example PARAMETER.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AttributeValueType refType;
    @XmlElement(required = true)
    protected String refName;

    /**
     * Gets the value of the attributeCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAttributeCode() {
        return attributeCode;
    }

    /**
     * Sets the value of the attributeCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAttributeCode(String value) {
        this.attributeCode = value;
    }

    /**
     * Gets the value of the refType property.
     *
     * @return possible object is
     * {@link AttributeValueType }
     */
    public AttributeValueType getRefType() {
        return refType;
    }

    /**
     * Sets the value of the refType property.
     *
     * @param value allowed object is
     *              {@link AttributeValueType }
     */
    public void setRefType(AttributeValueType value) {
        this.refType = value;
    }

    /**
     * Gets the value of the refName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRefName() {
        return refName;
    }

    /**
     * Sets the value of the refName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRefName(String value) {
        this.refName = value;
    }

}
