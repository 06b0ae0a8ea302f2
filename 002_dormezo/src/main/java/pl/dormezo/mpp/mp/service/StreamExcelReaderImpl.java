/*
 * Parses raw XML parts of an XLSX package with SAX: sheet rows go to a row handler, the workbook
 * part becomes a sheet-name to relationship-id map, the shared strings part becomes an array, and
 * data rows can be counted. Every method builds its own handler and goes through parseStream, so
 * no parse state is shared between calls. parseStream creates a fresh reader that rejects DOCTYPE
 * declarations and external entities, and turns SAX and IO errors into a logged RuntimeException.
 */
package pl.dormezo.mpp.mp.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

@Service
public class StreamExcelReaderImpl implements StreamExcelReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamExcelReaderImpl.class);

    @Override
    public void processStream(final InputStream sheetInputStream,
                              final String[] sharedStringsTable,
                              final int startRow,
                              final ExcelRowHandler onRowHandler) {
        // A new handler is built on each call with the shared strings, the callback and the start
        // row, so rows are delivered to onRowHandler while the stream is being parsed.
        final ContentHandler contentHandler = new XlsxSAXHandler(sharedStringsTable, onRowHandler, startRow);
        parseStream(sheetInputStream, contentHandler);
    }

    @Override
    public Map<String, String> readSheetName2Ids(final InputStream workbookInputStream) {

        final Map<String, String> nameToSheetIdMap = new HashMap<>();
        final ContentHandler contentHandler = new DefaultHandler() {

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // Matches on the qualified name only, and reads the id under the literal "r:"
                // prefix, so sheet name="Data" r:id="rId2" gives "Data" to "rId2"; a repeated name
                // overwrites the earlier entry.
                if ("sheet".equals(qName)) {
                    nameToSheetIdMap.put(attributes.getValue("name"), attributes.getValue("r:id"));
                }
            }
        };
        parseStream(workbookInputStream, contentHandler);
        return nameToSheetIdMap;
    }

    @Override
    public String[] readSharedStringsTable(final InputStream sharedStringsInputStream) {

        final List<String> ssList = new ArrayList<>();
        final ContentHandler ch = new DefaultHandler() {
            StringBuilder sb = null;

            boolean expectsText = false;

            @Override
            public void characters(char ch[], int start, int length)
                    throws SAXException {
                // Text in one element can arrive in several chunks, so each chunk is appended to
                // the current entry.
                if (expectsText) {
                    sb.append(new String(ch, start, length));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Any closing tag clears the flag, so only text directly inside a t element is
                // kept; an entry made of runs "Ab" and "c" becomes "Abc".
                expectsText = false;
                if ("si".equals(qName)) {
                    // current string is complete, add to list
                    ssList.add(sb.toString().trim());
                    sb = null;
                }
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if ("si".equals(qName)) {
                    // create new string builder
                    sb = new StringBuilder();
                } else if ("t".equals(qName)) {
                    // expect text in characters(...)

                    expectsText = true;
                }
            }
        };
        parseStream(sharedStringsInputStream, ch);
        // A part with no si elements gives an empty array.
        return ssList.toArray(new String[]{});
    }

    @Override
    public int countDataRows(final InputStream dataSheetInputStream) {
        final RowCountHandler rch = new RowCountHandler();
        parseStream(dataSheetInputStream, rch);
        return rch.getRowCount();
    }

    /**
     * Counts row elements whose r attribute is above 1; rows without r are not counted, so rows
     * r="1" to r="11" give 10.
     */
    private class RowCountHandler extends DefaultHandler {

        private int rowCount;

        private int getRowCount() {
            return rowCount;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (("row".equals(qName)) && (attributes.getValue("r") != null) && (Integer.parseInt(attributes.getValue("r")) > 1)) {
                ++this.rowCount;
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // Resets the count at the start of each parse.
            this.rowCount = 0;
        }
    }

    private void parseStream(final InputStream is, final ContentHandler contentHandler) {
        try {
            final XMLReader reader = createXMLReader();
            reader.setContentHandler(contentHandler);
            // Any entity with a non-blank system id stops the parse with a SAXException; a blank
            // one returns null, which leaves resolution to the parser's default.
            final EntityResolver entityResolver = new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException, IOException {
                    LOGGER.info("entity resolver: {} {}", publicId, systemId);
                    if (StringUtils.isNotBlank(systemId)) {
                        throw new SAXException("not allowed entity, systemId=" + systemId);
                    }
                    return null;
                }
            };
            reader.setEntityResolver(entityResolver);

            final InputSource isource = new InputSource(is);
            reader.parse(isource);
        } catch (final SAXException | IOException ex) {
            final String msg = "Could not parse XLSX file.";
            LOGGER.error(msg, ex);
            throw new RuntimeException(msg, ex);
        }
    }

    /**
     * We explicitly want to disable external entities (XXE) for security reasons.
     *
     * @return a #{@link XMLReader} instance.
     * @throws SAXException
     */
    private XMLReader createXMLReader() throws SAXException {
        final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // Any part with a DOCTYPE declaration fails to parse, and the next three features also
        // turn off loading of external DTDs and of external general and parameter entities.
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xmlReader;
    }
}
