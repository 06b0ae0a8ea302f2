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
 * Java class for DomainExtraAttributes complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainExtraAttributes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}domainExtraAttr" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainExtraAttributes", propOrder = {"domainExtraAttr"})
public class DomainExtraAttributes implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. The schema wants
    // at least one domainExtraAttr, yet unvalidated input can produce an empty list.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainExtraAttribute> domainExtraAttr;

    /**
     * Gets the value of the domainExtraAttr property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domainExtraAttr property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDomainExtraAttr().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainExtraAttribute }
     *
     */
    public List<DomainExtraAttribute> getDomainExtraAttr() {
        // Lazy creation keeps the result non-null, and every later call returns the same list
        // instance.
        if (domainExtraAttr == null) {
            domainExtraAttr = new ArrayList<DomainExtraAttribute>();
        }
        return this.domainExtraAttr;
    }

}
