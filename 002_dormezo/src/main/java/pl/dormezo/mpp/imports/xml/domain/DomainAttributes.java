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
 * Java class for DomainAttributes complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainAttributes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}domainAttribute" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttributes", propOrder = {"domainAttribute"})
public class DomainAttributes implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. The schema asks
    // for at least one domainAttribute, yet unvalidated input can still give an empty list.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainAttribute> domainAttribute;

    /**
     * Gets the value of the domainAttribute property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domainAttribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDomainAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainAttribute }
     *
     */
    public List<DomainAttribute> getDomainAttribute() {
        // Created lazily, so this never returns null, and every later call returns the same list
        // instance.
        if (domainAttribute == null) {
            domainAttribute = new ArrayList<DomainAttribute>();
        }
        return this.domainAttribute;
    }

}
