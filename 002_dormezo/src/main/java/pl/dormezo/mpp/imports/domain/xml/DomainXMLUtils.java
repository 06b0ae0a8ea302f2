/*
 * Reads a domain definition XML into a DomainDefinition after checking it against the schema at
 * schema/mpp-domain.xsd. The document can come from a string path, a Path, an InputStream or a
 * path inside a zip file system.
 */
package pl.dormezo.mpp.imports.domain.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.utils.xml.XMLUtils;

public class DomainXMLUtils {

  private static final String CONFIG_XSD = "schema/mpp-domain.xsd";

  private DomainXMLUtils() {
  }

  public static DomainDefinition getDomain(String xmlFilePath) {
    return getDomain(Paths.get(xmlFilePath));
  }

  public static DomainDefinition getDomain(Path xmlFilePath) {
    return XMLUtils.validateAndUnmarshalXML(xmlFilePath.toString(), CONFIG_XSD, DomainDefinition.class);
  }

  public static DomainDefinition getDomain(InputStream inputStream) {
    return XMLUtils.validateAndUnmarshalXML(inputStream, CONFIG_XSD, DomainDefinition.class);
  }

  /**
   * The entry is opened twice because validateXML reads through the first stream and unmarshal
   * needs a fresh one from the start. Both streams are closed by try-with-resources.
   */
  public static DomainDefinition getDomainFromZip(Path pathToDefinitionInZip) throws IOException {
     try(InputStream validationStream = Files.newInputStream(pathToDefinitionInZip)){
       XMLUtils.validateXML(validationStream, CONFIG_XSD);
     }
     try(InputStream unmarshallStream = Files.newInputStream(pathToDefinitionInZip)) {
      return XMLUtils.unmarshal(unmarshallStream, DomainDefinition.class);
    }
  }
}
