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
 * Java class for DomainTypeAttributes complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainTypeAttributes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}typeAttribute" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeAttributes", propOrder = {"typeAttribute"})
public class DomainTypeAttributes implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. The schema
    // requires at least one typeAttribute, yet unvalidated input can still yield an empty list.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainTypeAttribute> typeAttribute;

    /**
     * Gets the value of the typeAttribute property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the typeAttribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTypeAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainTypeAttribute }
     *
     */
    public List<DomainTypeAttribute> getTypeAttribute() {
        // Lazy creation means this never returns null, and every later call hands back the same
        // list instance.
        if (typeAttribute == null) {
            typeAttribute = new ArrayList<DomainTypeAttribute>();
        }
        return this.typeAttribute;
    }

}
