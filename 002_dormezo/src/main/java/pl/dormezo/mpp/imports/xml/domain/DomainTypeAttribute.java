package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainTypeAttribute complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainTypeAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}attributeType"/>
 *         &lt;element ref="{}code"/>
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}order"/>
 *         &lt;element ref="{}groupOrder" minOccurs="0"/>
 *         &lt;element ref="{}groupName" minOccurs="0"/>
 *         &lt;element ref="{}defaultRefType" minOccurs="0"/>
 *         &lt;element ref="{}defaultRefName" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeAttribute", propOrder = {"attributeType", "code", "name", "order", "groupOrder", "groupName", "defaultRefType", "defaultRefName"})
public class DomainTypeAttribute implements Serializable {

    // All fields must remain listed in propOrder, which also sets the element order when writing.
    // Changing serialVersionUID breaks earlier serialized instances.
    private final static long serialVersionUID = 100L;
    // The required fields here are not enforced when unmarshalling without a schema, so
    // attributeType, code, name and order may be null.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AttributeType attributeType;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // BigInteger holds any number of digits. intValue drops high bits on overflow, intValueExact
    // throws. Negative values are not rejected here.
    @XmlElement(required = true)
    protected BigInteger order;
    // The fields below are optional and stay null when their elements are absent.
    protected BigInteger groupOrder;
    protected String groupName;
    // defaultRefType and defaultRefName are independent optional fields; nothing here requires
    // both to be set together.
    @XmlSchemaType(name = "string")
    protected AttributeValueType defaultRefType;
    protected String defaultRefName;

    /**
     * Gets the value of the attributeType property.
     *
     * @return possible object is
     * {@link AttributeType }
     */
    public AttributeType getAttributeType() {
        return attributeType;
    }

    /**
     * Sets the value of the attributeType property.
     *
     * @param value allowed object is
     *              {@link AttributeType }
     */
    public void setAttributeType(AttributeType value) {
        this.attributeType = value;
    }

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
     * Gets the value of the order property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getOrder() {
        // Null only if order was missing from unvalidated input. Sorting attributes with compareTo
        // would then throw NullPointerException.
        return order;
    }

    /**
     * Sets the value of the order property.
     *
     * @param value allowed object is
     *              {@link BigInteger }
     */
    public void setOrder(BigInteger value) {
        this.order = value;
    }

    /**
     * Gets the value of the groupOrder property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getGroupOrder() {
        // Null when groupOrder was absent, so ordering by it needs a rule for null.
        return groupOrder;
    }

    /**
     * Sets the value of the groupOrder property.
     *
     * @param value allowed object is
     *              {@link BigInteger }
     */
    public void setGroupOrder(BigInteger value) {
        this.groupOrder = value;
    }

    /**
     * Gets the value of the groupName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the value of the groupName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

    /**
     * Gets the value of the defaultRefType property.
     *
     * @return possible object is
     * {@link AttributeValueType }
     */
    public AttributeValueType getDefaultRefType() {
        return defaultRefType;
    }

    /**
     * Sets the value of the defaultRefType property.
     *
     * @param value allowed object is
     *              {@link AttributeValueType }
     */
    public void setDefaultRefType(AttributeValueType value) {
        this.defaultRefType = value;
    }

    /**
     * Gets the value of the defaultRefName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDefaultRefName() {
        return defaultRefName;
    }

    /**
     * Sets the value of the defaultRefName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDefaultRefName(String value) {
        this.defaultRefName = value;
    }

}
