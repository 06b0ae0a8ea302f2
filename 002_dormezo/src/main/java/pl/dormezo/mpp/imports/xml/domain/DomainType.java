package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}profile"/>
 *         &lt;element ref="{}code"/>
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}rootType"/>
 *         &lt;element ref="{}typeNature" minOccurs="0"/>
 *         &lt;element ref="{}typeCollections" minOccurs="0"/>
 *         &lt;element ref="{}typeAttributes" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainType", propOrder = {"profile", "code", "name", "rootType", "typeNature", "typeCollections", "typeAttributes"})
public class DomainType implements Serializable {

    // Every field must remain in propOrder, which also sets the element order when writing.
    // Changing serialVersionUID breaks earlier serialized instances.
    private final static long serialVersionUID = 100L;
    // required = true is not enforced without a schema on the unmarshaller, so profile, code and
    // name may still be null.
    @XmlElement(required = true)
    protected String profile;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // Primitive, so a missing rootType element leaves it false, indistinguishable from an explicit
    // false. A fresh instance also starts false.
    protected boolean rootType;
    // Optional: null when typeNature is absent. When present, it is written as the constant name,
    // for example COMPLEX_COVER.
    @XmlSchemaType(name = "string")
    protected TypeNature typeNature;
    // Both wrappers are optional and stay null when absent. Only the lists inside them are created
    // on demand.
    protected DomainTypeCollections typeCollections;
    protected DomainTypeAttributes typeAttributes;

    /**
     * Gets the value of the profile property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Sets the value of the profile property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProfile(String value) {
        this.profile = value;
    }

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
     * Gets the value of the rootType property.
     *
     */
    public boolean isRootType() {
        return rootType;
    }

    /**
     * Sets the value of the rootType property.
     *
     */
    public void setRootType(boolean value) {
        this.rootType = value;
    }

    /**
     * Gets the value of the typeNature property.
     *
     * @return possible object is
     * {@link TypeNature }
     */
    public TypeNature getTypeNature() {
        return typeNature;
    }

    /**
     * Sets the value of the typeNature property.
     *
     * @param value allowed object is
     *              {@link TypeNature }
     */
    public void setTypeNature(TypeNature value) {
        this.typeNature = value;
    }

    /**
     * Gets the value of the typeCollections property.
     *
     * @return possible object is
     * {@link DomainTypeCollections }
     */
    public DomainTypeCollections getTypeCollections() {
        // Null when typeCollections was absent, so check it before calling getTypeCollection.
        return typeCollections;
    }

    /**
     * Sets the value of the typeCollections property.
     *
     * @param value allowed object is
     *              {@link DomainTypeCollections }
     */
    public void setTypeCollections(DomainTypeCollections value) {
        this.typeCollections = value;
    }

    /**
     * Gets the value of the typeAttributes property.
     *
     * @return possible object is
     * {@link DomainTypeAttributes }
     */
    public DomainTypeAttributes getTypeAttributes() {
        return typeAttributes;
    }

    /**
     * Sets the value of the typeAttributes property.
     *
     * @param value allowed object is
     *              {@link DomainTypeAttributes }
     */
    public void setTypeAttributes(DomainTypeAttributes value) {
        this.typeAttributes = value;
    }

}
