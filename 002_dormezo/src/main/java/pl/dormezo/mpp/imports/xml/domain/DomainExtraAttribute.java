package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainExtraAttribute complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainExtraAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}code"/>
 *         &lt;element ref="{}name" minOccurs="0"/>
 *         &lt;element ref="{}attrType" minOccurs="0"/>
 *         &lt;element ref="{}attrValue" minOccurs="0"/>
 *         &lt;element ref="{}refType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainExtraAttribute", propOrder = {"code", "name", "attrType", "attrValue", "refType"})
public class DomainExtraAttribute implements Serializable {

    // Only code is required; name, attrType, attrValue and refType are optional and stay null when
    // absent. Changing serialVersionUID breaks earlier serialized instances. Every field must stay
    // listed in propOrder.
    private final static long serialVersionUID = 100L;
    // Not enforced when unmarshalling without a schema, so code can still be null.
    @XmlElement(required = true)
    protected String code;
    protected String name;
    // attrType and attrValue are both free text. Nothing here converts the value or checks it
    // against the type.
    protected String attrType;
    protected String attrValue;
    // Unlike DomainAttribute.refType, this one is optional, so null means the element was absent.
    // When present, it is written as the constant name, for example LITERAL.
    @XmlSchemaType(name = "string")
    protected AttributeValueType refType;

    /**
     * Gets the value of the code property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the attrType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAttrType() {
        return attrType;
    }

    /**
     * Sets the value of the attrType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAttrType(String value) {
        this.attrType = value;
    }

    /**
     * Gets the value of the attrValue property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAttrValue() {
        return attrValue;
    }

    /**
     * Sets the value of the attrValue property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAttrValue(String value) {
        this.attrValue = value;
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

}
