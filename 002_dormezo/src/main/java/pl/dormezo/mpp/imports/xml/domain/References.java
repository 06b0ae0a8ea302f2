/*
 * JAXB binding of a sequence of reference elements. With field access, JAXB reads and writes the
 * reference field directly, while Java callers go through the getter.
 */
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
 * Java class for References complex type.
 * <p>
 * <pre>
 * &lt;complexType name="References">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}reference" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "References", propOrder = {"reference"})
public class References implements Serializable {

    // Fixed serialization id for the Serializable contract.
    private final static long serialVersionUID = 100L;
    // Required, so the schema expects at least one reference element.
    @XmlElement(required = true)
    protected List<Reference> reference;

    /**
     * The live list, created on first access.
     */
    public List<Reference> getReference() {
        // Never returns null. There is no setter, so callers change the content by adding to or
        // clearing the returned list.
        if (reference == null) {
            reference = new ArrayList<Reference>();
        }
        return this.reference;
    }

}
