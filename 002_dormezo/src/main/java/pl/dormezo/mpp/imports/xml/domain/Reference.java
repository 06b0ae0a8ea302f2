package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Reference complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="Reference">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}collectionCode"/>
 *         &lt;element ref="{}collectionTypeCode"/>
 *         &lt;element ref="{}path"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference", propOrder = {"collectionCode", "collectionTypeCode", "path"})
public class Reference implements Serializable {

    // All three fields are required by the schema and must stay in propOrder, which fixes the
    // element order on output. Changing serialVersionUID breaks earlier serialized instances.
    private final static long serialVersionUID = 100L;
    // Not enforced when unmarshalling without a schema, so any of these fields may still be null.
    @XmlElement(required = true)
    protected String collectionCode;
    @XmlElement(required = true)
    protected String collectionTypeCode;
    // path is free text; nothing here parses it or checks its format.
    @XmlElement(required = true)
    protected String path;

    /**
     * Gets the value of the collectionCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCollectionCode() {
        return collectionCode;
    }

    /**
     * Sets the value of the collectionCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCollectionCode(String value) {
        this.collectionCode = value;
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

    /**
     * Gets the value of the path property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPath(String value) {
        this.path = value;
    }

}
