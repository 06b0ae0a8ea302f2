/*
 * Converts between Date, LocalDate and XMLGregorianCalendar, validates XML against a classpath
 * XSD, and unmarshals it with JAXB into a requested class. Validation is handed to XMLValidator.
 * Unmarshalling always goes through a SAX reader whose factory has external entities and external
 * DTD loading turned off. Checked failures are rethrown as unchecked ImportException, with a
 * message looked up in Messages under one of three keys, and are usually logged first. The
 * validating overloads must read the document twice, so the file variant opens the file again and
 * the stream variant buffers it in memory.
 */
package pl.dormezo.mpp.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.utils.Messages;

public class XMLUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtils.class);
    /**
     * These are message keys for Messages.message: validation error for schema or SAX failures,
     * file error for I/O failures, and incorrect XML for JAXB or missing-file failures in
     * unmarshal.
     */
    private static final String XML_VALIDATION_ERROR = "common.import.xmlValidationError";
    private static final String XML_FILE_ERROR = "common.import.xmlFileError";
    private static final String INCORRECT_XML = "common.import.incorrectXML";

    private XMLUtils() {
    }

    public static XMLGregorianCalendar getXMLCalendar(final Date date) {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.setTime(date);
        // This stays null, and null is returned, if no DatatypeFactory implementation can be
        // created; the error is only logged.
        XMLGregorianCalendar xmlCalendar = null;
        try {
            xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCalendar);
        } catch (DatatypeConfigurationException e) {
            LOGGER.error("", e);
        }

        return xmlCalendar;
    }

    public static XMLGregorianCalendar getXMLCalendar(final LocalDate date) {
        // Uses midnight of the date in the JVM default time zone, so the offset carried by the
        // result depends on the machine running it.
        GregorianCalendar gCalendar = GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault()));
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gCalendar);

        } catch (DatatypeConfigurationException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    public static Date getDtoCalendar(final XMLGregorianCalendar calendar) {
        // A null calendar yields null rather than an exception.
        if (calendar == null) {
            return null;
        } else {
            return calendar.toGregorianCalendar().getTime();
        }
    }

    public static <T> T validateAndUnmarshalXML(final String xmlFilename, final String xsd, final Class<T> clazz) {
        // Validation alone consumes this stream. Unmarshal opens the file a second time, and the
        // ImportException it throws passes straight through these catch blocks.
        try (InputStream stream = new FileInputStream(xmlFilename)) {
            XMLValidator.validate(stream, xsd);
            return unmarshal(xmlFilename, clazz);

        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    public static void validateXML(final InputStream stream, final String xsd) {
        try {
            XMLValidator.validate(stream, xsd);
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    public static <T> T validateAndUnmarshalXML(final InputStream stream, final String xsd, final Class<T> clazz) {
        try {
            // The stream is read twice (validation and unmarshalling), so it is buffered first
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads the caller's stream to its end in 4096-byte chunks, holding the whole document
            // in memory and leaving the caller's stream open.
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] content = buffer.toByteArray();
            // Each pass gets its own ByteArrayInputStream over the same bytes, because validation
            // leaves a stream at its end.
            XMLValidator.validate(new ByteArrayInputStream(content), xsd);
            return unmarshal(clazz, new ByteArrayInputStream(content));
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (JAXBException | ParserConfigurationException | IOException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    public static <T> T unmarshal(final String xmlFilename, final Class<T> clazz) {
        try (InputStream stream = new FileInputStream(xmlFilename)) {
            return unmarshal(clazz, stream);
        } catch (FileNotFoundException | JAXBException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(INCORRECT_XML), e);
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        } catch (ParserConfigurationException e) {
            // Parser configuration failures keep their own message and are not logged.
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        }
    }

    public static <T> T unmarshal(final InputStream stream, final Class<T> clazz) {
        try {
            return unmarshal(clazz, stream);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(INCORRECT_XML), e);
        } catch (ParserConfigurationException e) {
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        }
    }

    private static <T> T unmarshal(final Class<T> clazz, final InputStream stream)
            throws ParserConfigurationException, SAXException, JAXBException {
        JAXBContext jc = JAXBContext.newInstance(clazz);
        // A new JAXBContext is built on every call. Because clazz is passed as the declared type,
        // the root element is bound to clazz by type rather than by its element name.
        return jc.createUnmarshaller().unmarshal(getXmlSource(stream), clazz).getValue();
    }

    /**
     * Parsing XML using safe from XXE SAXParserFactory.
     */
    private static Source getXmlSource(final InputStream stream)
            throws ParserConfigurationException, SAXException {
        // Wrapping the stream in a SAXSource with this reader makes JAXB parse through the
        // configured factory instead of its own default parser.
        return new SAXSource(createParserFactory().newSAXParser().getXMLReader(), new InputSource(stream));
    }

    private static SAXParserFactory createParserFactory() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Each setFeature throws if the parser does not support the feature, and callers report
        // that SAXException with the validation error key.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf;
    }
}
