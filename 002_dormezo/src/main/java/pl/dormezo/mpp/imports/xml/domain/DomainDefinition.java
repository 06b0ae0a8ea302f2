package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainDefinition complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainDefinition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="exportType" type="{}ExportType"/>
 *         &lt;element ref="{}domainTypes"/>
 *         &lt;element ref="{}domainElements" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainDefinition", propOrder = {"exportType", "domainTypes", "domainElements"})
public class DomainDefinition implements Serializable {

    // Content of the domainDefinition root element. It has no @XmlRootElement, so marshal it
    // wrapped through ObjectFactory.createDomainDefinition(value). Changing serialVersionUID
    // breaks earlier serialized instances.
    private final static long serialVersionUID = 100L;
    // required = true is not enforced without a schema on the unmarshaller, so exportType and
    // domainTypes may still be null.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ExportType exportType;
    @XmlElement(required = true)
    protected DomainTypes domainTypes;
    // Optional and not created on demand: null when the document has no domainElements element, so
    // check before iterating.
    protected DomainElements domainElements;

    /**
     * Gets the value of the exportType property.
     *
     * @return possible object is
     * {@link ExportType }
     */
    public ExportType getExportType() {
        return exportType;
    }

    /**
     * Sets the value of the exportType property.
     *
     * @param value allowed object is
     *              {@link ExportType }
     */
    public void setExportType(ExportType value) {
        this.exportType = value;
    }

    /**
     * Gets the value of the domainTypes property.
     *
     * @return possible object is
     * {@link DomainTypes }
     */
    public DomainTypes getDomainTypes() {
        return domainTypes;
    }

    /**
     * Sets the value of the domainTypes property.
     *
     * @param value allowed object is
     *              {@link DomainTypes }
     */
    public void setDomainTypes(DomainTypes value) {
        this.domainTypes = value;
    }

    /**
     * Gets the value of the domainElements property.
     *
     * @return possible object is
     * {@link DomainElements }
     */
    public DomainElements getDomainElements() {
        // Null rather than an empty wrapper when domainElements was absent from the input.
        return domainElements;
    }

    /**
     * Sets the value of the domainElements property.
     *
     * @param value allowed object is
     *              {@link DomainElements }
     */
    public void setDomainElements(DomainElements value) {
        this.domainElements = value;
    }

}
