/*
 * Converts licenses to and from Base64 text. Encoding maps a HyperonLicenseDto to the XML License
 * model, marshals it as formatted XML and Base64-encodes its UTF-8 bytes; decoding reverses each
 * step. A single JAXBContext built for License when the class loads serves both directions, while
 * each call creates its own marshaller or unmarshaller.
 */
package pl.dormezo.mpp.domain.license;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.domain.license.xml.License;
import pl.dormezo.mpp.domain.license.xml.LicenseConverter;

public class LicenseUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseUtil.class);

	/**
	 * Set once in the static block; if creating it fails, the error is only logged and the field
	 * stays null.
	 */
	private static JAXBContext context;

	static {
		try {
			context = JAXBContext.newInstance(License.class);
		} catch (JAXBException e) {
			LOGGER.error("could not initiate jaxbcontext", e);
		}
	}

	private static String getXmlLicenseAsString(HyperonLicenseDto license) throws JAXBException {
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		LicenseConverter converter = new LicenseConverter();
		marshaller.marshal(converter.toModel(license), sw);
		return sw.toString();
	}

	private static HyperonLicenseDto getLicenseFromXmlString(String xmlLicenseAsString) throws JAXBException {
		StringReader reader = new StringReader(xmlLicenseAsString);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		License license;
		try {
			// DTDs and external entities are not allowed in license XML
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Unmarshalling through a StAX reader makes the factory settings above apply to this
			// parse.
			license = (License) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(reader));
		} catch (XMLStreamException e) {
			// Wrapping the error keeps JAXBException as the only checked exception, which
			// LicenseExtractor already catches.
			throw new JAXBException(e);
		}
		LicenseConverter converter = new LicenseConverter();
		return converter.toDto(license);
	}

	public static String encodeToBase64(HyperonLicenseDto license) throws JAXBException {
		String xmlLicenseAsString = getXmlLicenseAsString(license);
		return DatatypeConverter.printBase64Binary(xmlLicenseAsString.getBytes(StandardCharsets.UTF_8));
	}

	public static HyperonLicenseDto decodeFromBase64(String encodedLicense) throws JAXBException {
		// The bytes are read as UTF-8, which matches the charset that encodeToBase64 writes.
		String xmlLicense = new String(DatatypeConverter.parseBase64Binary(encodedLicense), StandardCharsets.UTF_8);
		return getLicenseFromXmlString(xmlLicense);
	}

}
