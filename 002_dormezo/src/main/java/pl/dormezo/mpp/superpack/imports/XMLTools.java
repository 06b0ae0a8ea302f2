/*
 * Turns a DOM node into indented UTF-8 text, and parses an XML file into a DOM document. Each call
 * builds a fresh JAXP factory set up so that neither direction fetches external DTDs, stylesheets
 * or entities. The two methods are static and share no state. A failure on writing surfaces as the
 * unchecked HyperonRuntimeException, and a failure on reading as the checked IOException.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Reading and writing of superpack XML files.
 */
public final class XMLTools {

    /**
     * Output property key read by the Xalan-based transformer. OutputKeys.INDENT only switches
     * indentation on; this key sets the step to four spaces per nesting level.
     */
    private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

    private XMLTools() {
    }

    /**
     * The node and everything below it as indented UTF-8 XML text, with an XML declaration. The
     * node need not be attached to its document.
     */
    public static String getXMLAsString(Node node) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty string allows no protocol at all, so a DTD or stylesheet referenced from
            // the source cannot be fetched during the transform.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            // No stylesheet is given, so this is the identity transform: the node is copied to the
            // output as it is, apart from the output properties set below.
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(INDENT_AMOUNT, "4");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new HyperonRuntimeException("cannot write xml", e);
        }
    }

    /**
     * Parses the file without loading DTDs or external entities.
     */
    public static Document getDocument(String filename) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations forbidden, a file that contains one fails with a
            // SAXException, which is rethrown below as an IOException naming the file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new File(filename));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("cannot read " + filename + ": " + e.getMessage(), e);
        }
    }
}
