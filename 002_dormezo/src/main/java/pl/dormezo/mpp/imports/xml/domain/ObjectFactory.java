package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the pl.dormezo.mpp.imports.xml.domain package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _DomainDefinition_QNAME = new QName("", "domainDefinition");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.dormezo.mpp.imports.xml.domain
     */
    public ObjectFactory() {
    }

  /**
   * Create an instance of {@link DomainDefinition}
   */
  public DomainDefinition createDomainDefinition() {
    // Returns a fresh instance with every field null, including the required exportType and
    // domainTypes.
    return new DomainDefinition();
  }

  /**
   * Create an instance of {@link DomainElements}
   */
  public DomainElements createDomainElements() {
    return new DomainElements();
  }

  /**
   * Create an instance of {@link DomainTypes}
   */
  public DomainTypes createDomainTypes() {
    return new DomainTypes();
  }

  /**
   * Create an instance of {@link DomainElement}
   */
  public DomainElement createDomainElement() {
    return new DomainElement();
  }

  /**
   * Create an instance of {@link References}
   */
  public References createReferences() {
    return new References();
  }

  /**
   * Create an instance of {@link Reference}
   */
  public Reference createReference() {
    return new Reference();
  }

  /**
   * Create an instance of {@link ChildElement}
   */
  public ChildElement createChildElement() {
    return new ChildElement();
  }

  /**
   * Create an instance of {@link DomainExtraAttributes}
   */
  public DomainExtraAttributes createDomainExtraAttributes() {
    return new DomainExtraAttributes();
  }

  /**
   * Create an instance of {@link DomainAttributes}
   */
  public DomainAttributes createDomainAttributes() {
    return new DomainAttributes();
  }

  /**
   * Create an instance of {@link DomainAttribute}
   */
  public DomainAttribute createDomainAttribute() {
    return new DomainAttribute();
  }

  /**
   * Create an instance of {@link DomainExtraAttribute}
   */
  public DomainExtraAttribute createDomainExtraAttribute() {
    return new DomainExtraAttribute();
  }

  /**
   * Create an instance of {@link DomainType}
   */
  public DomainType createDomainType() {
    // rootType starts false on a fresh instance, since it is a primitive.
    return new DomainType();
  }

  /**
   * Create an instance of {@link DomainTypeAttributes}
   */
  public DomainTypeAttributes createDomainTypeAttributes() {
    return new DomainTypeAttributes();
  }

  /**
   * Create an instance of {@link DomainTypeCollections}
   */
  public DomainTypeCollections createDomainTypeCollections() {
    return new DomainTypeCollections();
  }

  /**
   * Create an instance of {@link DomainTypeCollection}
   */
  public DomainTypeCollection createDomainTypeCollection() {
    return new DomainTypeCollection();
  }

  /**
   * Create an instance of {@link DomainTypeAttribute}
   */
  public DomainTypeAttribute createDomainTypeAttribute() {
    return new DomainTypeAttribute();
  }

  /**
   * Create an instance of {@link JAXBElement}{@code <}{@link DomainDefinition}{@code >}
   * @param value Java instance representing xml element's value.
   * @return the new instance of {@link JAXBElement}{@code <}{@link DomainDefinition}{@code >}
   */
  @XmlElementDecl(namespace = "", name = "domainDefinition")
  public JAXBElement<DomainDefinition> createDomainDefinition(DomainDefinition value) {
    // DomainDefinition has no @XmlRootElement, so marshalling it directly fails; wrap it with this
    // method first. A null scope declares a global element. Unmarshalling the root likewise yields
    // a JAXBElement, whose getValue returns the DomainDefinition.
    return new JAXBElement<DomainDefinition>(_DomainDefinition_QNAME, DomainDefinition.class, null, value);
  }

}
