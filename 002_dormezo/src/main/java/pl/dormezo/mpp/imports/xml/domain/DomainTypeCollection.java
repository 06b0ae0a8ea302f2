package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainTypeCollection complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainTypeCollection">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}code"/>
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}multiple"/>
 *         &lt;element ref="{}visible"/>
 *         &lt;element ref="{}order"/>
 *         &lt;element ref="{}collectionTypeCode"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeCollection", propOrder = {"code", "name", "multiple", "visible", "order", "collectionTypeCode"})
public class DomainTypeCollection implements Serializable {

    // Every field is mandatory in the schema. All fields must stay in propOrder, which also sets
    // output order. Changing serialVersionUID breaks earlier serialized instances.
    private final static long serialVersionUID = 100L;
    // required = true is not enforced without schema validation, so the object fields may still be
    // null.
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // Primitives: a missing multiple or visible element leaves false, the same as an explicit
    // false, even though the schema requires both.
    protected boolean multiple;
    protected boolean visible;
    // BigInteger keeps any number of digits. intValue silently truncates on overflow, while
    // intValueExact throws.
    @XmlElement(required = true)
    protected BigInteger order;
    @XmlElement(required = true)
    protected String collectionTypeCode;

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
     * Gets the value of the multiple property.
     *
     */
    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Sets the value of the multiple property.
     *
     */
    public void setMultiple(boolean value) {
        this.multiple = value;
    }

    /**
     * Gets the value of the visible property.
     *
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the value of the visible property.
     *
     */
    public void setVisible(boolean value) {
        this.visible = value;
    }

    /**
     * Gets the value of the order property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getOrder() {
        // Null if order was absent from unvalidated input; sorting by it would then throw
        // NullPointerException.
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
     * Gets the value of the collectionTypeCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCollectionTypeCode() {
        return collectionTypeCode;
    }

    /**
     * Sets the value of the collectionTypeCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCollectionTypeCode(String value) {
        this.collectionTypeCode = value;
    }

}
