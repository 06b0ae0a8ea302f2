/*
 * Validates an XML document, given as a stream or as a string of XML text, against an XSD loaded
 * from the classpath through the thread's context class loader. Both public overloads wrap their
 * input in a StreamSource and share one private method, which compiles the schema with a factory
 * that refuses external DTD and schema access.
 */
package pl.dormezo.mpp.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XMLValidator {

    private XMLValidator() {
    }

    public static void validate(final InputStream stream, final String xsdFile) throws SAXException, IOException {
        Source xml = new StreamSource(stream);
        validate(xsdFile, xml);
    }

    /**
     * The string is the XML content itself, not a file name.
     */
    public static void validate(final String xmlSource, final String xsdFile) throws SAXException,
            IOException {
        Source xml = new StreamSource(new StringReader(xmlSource));
        validate(xsdFile, xml);
    }

    private static void validate(final String xsdFile, final Source xml) throws SAXException, IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        SchemaFactory schemaFactory = createSchemaFactory();

        // The schema is looked up and compiled anew on every call, and nothing is cached.
        Schema schema = schemaFactory.newSchema(loader.getResource(xsdFile));

        Validator validator = schema.newValidator();

        // With no error handler set, the first schema error is thrown as a SAXException.
        validator.validate(xml);
    }

    /**
     * Disables access to external DTDs and schemas to prevent XXE.
     */
    private static SchemaFactory createSchemaFactory() throws SAXNotRecognizedException, SAXNotSupportedException {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try {
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (Exception ignored) {
            // Ignored when the factory does not support these properties
        }

        return schemaFactory;
    }
}
