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
 * Java class for DomainTypeCollections complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainTypeCollections">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}typeCollection" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeCollections", propOrder = {"typeCollection"})
public class DomainTypeCollections implements Serializable {

    // Changing this value breaks deserialization of earlier serialized instances. The schema wants
    // at least one typeCollection, but input read without validation can give an empty list.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainTypeCollection> typeCollection;

    /**
     * Gets the value of the typeCollection property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the typeCollection property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTypeCollection().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainTypeCollection }
     *
     */
    public List<DomainTypeCollection> getTypeCollection() {
        // Created on first access, so this never returns null, and later calls return the same
        // list instance.
        if (typeCollection == null) {
            typeCollection = new ArrayList<DomainTypeCollection>();
        }
        return this.typeCollection;
    }

}
