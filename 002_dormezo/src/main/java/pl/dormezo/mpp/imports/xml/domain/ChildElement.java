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
 * Java class for ChildElement complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChildElement", propOrder = {"childElement"})
public class ChildElement implements Serializable {
    // Changing this value breaks reading back instances serialized earlier. The list holds
    // DomainElement items, so elements nest through this wrapper to any depth.
    private final static long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainElement> childElement;

    /**
     * Gets the value of the childElement property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the childElement property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChildElement().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DomainElement }
     *
     */
    public List<DomainElement> getChildElement() {
        // Created on first access, so this never returns null. A wrapper with no items reads as an
        // empty list.
        if (childElement == null) {
            childElement = new ArrayList<DomainElement>();
        }
        return this.childElement;
    }

}
