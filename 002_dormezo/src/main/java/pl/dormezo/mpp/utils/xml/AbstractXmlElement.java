package pl.dormezo.mpp.utils.xml;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Abstract class for representing xml elements from xsd schemas.
 * This class should be only inherited <b>implicitly</b> in order to work properly.
 * So every subclass should be defined like:
 * public class Something extends AbstractXmlElement<Something>
 *
 */

public abstract class AbstractXmlElement<T> {

    protected T nodeObject;

    /**
     * Unmarshals the DOM node as clazz and keeps its value in nodeObject. The cast to
     * JAXBElement<T> is unchecked, so clazz must match T. A new JAXBContext is built on every
     * call.
     */
    protected void nodeToObject(Node node, Class clazz) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(clazz);
        Binder<Node> binder = jc.createBinder();
        JAXBElement<T> jaxbElement = binder.unmarshal(node, clazz);
        this.nodeObject = jaxbElement.getValue();
    }

}
