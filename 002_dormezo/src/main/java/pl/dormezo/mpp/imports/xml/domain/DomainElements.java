package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainElements complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainElements">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}domainElement" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElements", propOrder = {"domainElement"})
public class DomainElements implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. The schema asks
    // for one or more domainElement items, but a document read without validation can give an
    // empty list.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainElement> domainElement;

    /**
     * Gets the value of the domainElement property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domainElement property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDomainElement().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainElement }
     *
     */
    public List<DomainElement> getDomainElement() {
        // Created on first call, so this never returns null, and later calls return the same list.
        if (domainElement == null) {
            domainElement = new ArrayList<DomainElement>();
        }
        return this.domainElement;
    }

}
