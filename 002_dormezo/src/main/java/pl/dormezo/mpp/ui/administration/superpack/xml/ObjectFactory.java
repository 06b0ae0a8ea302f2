package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the pl.dormezo.mpp.ui.administration.superpack.xml
 * package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 * */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.dormezo.mpp.ui.administration.superpack.xml
     * */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Properties }
     * */
    public Properties createProperties() {
        // JAXB can call this through @XmlRegistry when binding Properties elements. Each call
        // returns a new, empty instance.
        return new Properties();
    }

    /**
     * Create an instance of {@link Properties.Property }
     * */
    public Properties.Property createPropertiesProperty() {
        // Same for the nested Property element type, so JAXB can build each entry of the list.
        return new Properties.Property();
    }

}
