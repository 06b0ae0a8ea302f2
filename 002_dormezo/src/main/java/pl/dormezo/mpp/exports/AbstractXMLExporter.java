/*
 * Builds a JAXB object graph and turns it into an XML string. A subclass must fill rootElement in
 * createRootElement, and it names the root class and tag through the abstract getters. marshal
 * then wraps rootElement under that tag and writes formatted XML. The only code that assigns
 * rootElement lives in subclasses, so createRootElement has to run before marshal.
 */
package pl.dormezo.mpp.exports;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;

/**
 * Abstracts XML export of MP imports structures.
 *
 * @param <T> type of imported structure
 */
public abstract class AbstractXMLExporter<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractXMLExporter.class);

    protected T rootElement;

    public AbstractXMLExporter() {
    }

    public abstract void createRootElement(ProgressListener progressListener);

    /**
     * @return root element marshalling to XML string
     */
    public String marshal() throws JAXBException {
        StringWriter stringWriter = new StringWriter();
        // A new JAXBContext is built on every call, from the class returned by the subclass.
        JAXBContext jaxbContext = JAXBContext.newInstance(getRootElementClass());
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // The tag comes from getRootElementName and not from the class. QName.valueOf on a plain
        // name such as "domainDefinition" gives an element with no namespace.
        JAXBElement<T> root = new JAXBElement<>(QName.valueOf(getRootElementName()), getRootElementClass(), rootElement);

        jaxbMarshaller.marshal(root, stringWriter);
        String result = stringWriter.toString();
        // The full XML text is logged at debug level, so large exports make large log entries.
        LOGGER.debug(result);
        return result;
    }

    /**
     * Returns the package name of the root class. For DomainDefinition this is
     * pl.dormezo.mpp.imports.xml.domain.
     */
    protected String getRootElementNamespace() {
        return getRootElementClass().getPackage().getName();
    }

    /**
     * @return root element type
     */
    protected abstract Class getRootElementClass();

    /**
     * @return root element tag name
     */
    protected abstract String getRootElementName();

    public abstract void setCancel();

}
