package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DomainElement complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DomainElement">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}profile"/>
 *         &lt;element ref="{}code"/>
 *         &lt;element ref="{}name"/>
 *         &lt;element ref="{}collectionCode"/>
 *         &lt;element ref="{}collectionTypeCode"/>
 *         &lt;element ref="{}regionCode" minOccurs="0"/>
 *         &lt;element ref="{}versionNumber" minOccurs="0"/>
 *         &lt;element ref="{}parentId" minOccurs="0"/>
 *         &lt;element ref="{}domainAttributes" minOccurs="0"/>
 *         &lt;element ref="{}domainExtraAttrs" minOccurs="0"/>
 *         &lt;element ref="{}children" minOccurs="0"/>
 *         &lt;element ref="{}references" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElement", propOrder = {"profile", "code", "name", "collectionCode", "collectionTypeCode", "regionCode", "versionNumber", "parentId", "domainAttributes", "domainExtraAttrs", "children", "references"})
public class DomainElement implements Serializable {

    // One node of the element tree, reachable through children of another node. Every field must
    // stay in propOrder, which also sets output order. Changing serialVersionUID breaks earlier
    // serialized instances.
    private final static long serialVersionUID = 100L;
    // required = true is not enforced when unmarshalling without a schema, so these five fields
    // can still be null.
    @XmlElement(required = true)
    protected String profile;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String collectionCode;
    @XmlElement(required = true)
    protected String collectionTypeCode;
    // Everything from here on is optional and stays null when its element is absent. None of these
    // wrappers is created on demand, unlike the lists inside them.
    protected String regionCode;
    // Kept as text, so comparing versions orders them as strings: "10" sorts before "9".
    protected String versionNumber;
    // BigInteger accepts any number of digits. intValue and longValue silently drop high bits,
    // while intValueExact and longValueExact throw instead.
    protected BigInteger parentId;
    // Null when absent, which differs from a present wrapper with an empty list; callers must
    // handle both cases.
    protected DomainAttributes domainAttributes;
    protected DomainExtraAttributes domainExtraAttrs;
    // Holds nested DomainElement instances, so the tree can be arbitrarily deep; recursive walks
    // over it must allow for that depth.
    protected ChildElement children;
    protected References references;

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
     * Gets the value of the regionCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Sets the value of the regionCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRegionCode(String value) {
        this.regionCode = value;
    }

    /**
     * Gets the value of the versionNumber property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getVersionNumber() {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersionNumber(String value) {
        this.versionNumber = value;
    }

    /**
     * Gets the value of the parentId property.
     *
     * @return possible object is
     * {@link BigInteger }
     */
    public BigInteger getParentId() {
        // Null whenever parentId was absent from the input, so check before calling methods on it.
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     *
     * @param value allowed object is
     *              {@link BigInteger }
     */
    public void setParentId(BigInteger value) {
        this.parentId = value;
    }

    /**
     * Gets the value of the domainAttributes property.
     *
     * @return possible object is
     * {@link DomainAttributes }
     */
    public DomainAttributes getDomainAttributes() {
        return domainAttributes;
    }

    /**
     * Sets the value of the domainAttributes property.
     *
     * @param value allowed object is
     *              {@link DomainAttributes }
     */
    public void setDomainAttributes(DomainAttributes value) {
        this.domainAttributes = value;
    }

    /**
     * Gets the value of the domainExtraAttrs property.
     *
     * @return possible object is
     * {@link DomainExtraAttributes }
     */
    public DomainExtraAttributes getDomainExtraAttrs() {
        return domainExtraAttrs;
    }

    /**
     * Sets the value of the domainExtraAttrs property.
     *
     * @param value allowed object is
     *              {@link DomainExtraAttributes }
     */
    public void setDomainExtraAttrs(DomainExtraAttributes value) {
        this.domainExtraAttrs = value;
    }

    /**
     * Gets the value of the children property.
     *
     * @return possible object is
     * {@link ChildElement }
     */
    public ChildElement getChildren() {
        // Null when there is no children element. On a present wrapper, getChildElement never
        // returns null.
        return children;
    }

    /**
     * Sets the value of the children property.
     *
     * @param value allowed object is
     *              {@link ChildElement }
     */
    public void setChildren(ChildElement value) {
        this.children = value;
    }

    /**
     * Gets the value of the references property.
     *
     * @return possible object is
     * {@link References }
     */
    public References getReferences() {
        return references;
    }

    /**
     * Sets the value of the references property.
     *
     * @param value allowed object is
     *              {@link References }
     */
    public void setReferences(References value) {
        this.references = value;
    }

}
