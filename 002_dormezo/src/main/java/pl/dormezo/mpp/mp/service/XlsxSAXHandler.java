/*
 * Streams the XML of an xlsx worksheet and hands each row at or after startRow to the
 * ExcelRowHandler as an array of cell texts, one entry per column. startDocument must run first,
 * because it creates the values list that every other callback uses. startElement marks data rows,
 * fills column gaps and opens a StringBuilder for t and v elements. characters appends into that
 * builder, and endElement converts the gathered text by cell type: numbers are normalised,
 * shared-string indexes are looked up in the supplied table and booleans raise an exception. At
 * each row end the collected values are emitted and cleared.
 */
package pl.dormezo.mpp.mp.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.NumberToTextConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.dormezo.mpp.imports.exception.UnsupportedExcelCellTypeException;
import pl.dormezo.mpp.utils.Messages;

public class XlsxSAXHandler extends DefaultHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(XlsxSAXHandler.class);

    private List<String> values;
    private boolean isDataRow;
    private StringBuilder sb;
    private DataTypeEnum dataType;
    private String[] sst;
    private ExcelRowHandler onRowHandler;
    private int startRow;
    private int rowCounter;

    NumberType numberType = new NumberType();

    IntegerType integerType = new IntegerType();

    private int previousColumn;

    public XlsxSAXHandler(String[] sharedStringsTable, ExcelRowHandler onRowHandler, int startRow) {
        this.sst = sharedStringsTable;
        this.onRowHandler = onRowHandler;
        this.startRow = startRow;
        // Starts one below startRow because startElement increments it at each data row, so the
        // first data row counts as startRow; it is only used in the boolean-cell error message.
        this.rowCounter = startRow - 1;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // sb is non-null only inside a t or v element of a data row, so text from any other
        // element is dropped.
        if (sb != null) {
            sb.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!isDataRow) {
            return;
        }
        if ("row".equals(qName)) {
            // toArray returns an array separate from the list, so clearing values afterwards does
            // not change what the handler received.
            onRowHandler.onRow(values.toArray(new String[0]));
            isDataRow = false;
            values.clear();
        } else if ("t".equals(qName)) {
            //            t - tag contains string but the value is in tag <is><t> (when inline string)
            values.add(sb.toString().trim());
        } else if ("v".equals(qName)) {
            String text = sb.toString().trim();
            // dataType is null when the cell's t attribute matches no enum code; the raw text is
            // then kept unchanged.
            if (dataType != null) switch (dataType) {
                case NUMBER:
                    text = removeDecimalZeros(text);
                    // Example: "12.50" becomes "12.5" and, because it still has a dot, goes
                    // through the double path to "12,5"; "3.0" becomes "3" and takes the integer
                    // path.
                    if (text.indexOf('.') < 0 && text.indexOf('E') < 0 && text.indexOf('e') < 0) {
                        text = integerType.decode(text).getString();
                    } else {
                        Double dv = numberType.decode(text).getDouble();
                        text = NumberToTextConverter.toText(dv);
                        text = removeDecimalZeros(text);
                        text = replaceDotWithComma(text);
                    }
                    break;
                case BOOLEAN:
                    text = sb.toString().trim();
                    throw new UnsupportedExcelCellTypeException(Messages
                            .message("parametrization.parameters.import.error.incorrectEntryCellType", rowCounter,
                                    DataTypeEnum.BOOLEAN.name(), text));
                case SHARED_STRING:
                    // The v text of a shared-string cell is an index into the table, so a
                    // non-numeric or out-of-range value throws here.
                    text = sst[Integer.parseInt(text)];
                    break;
                default:
            }
            values.add(text);
        } else if ("c".equals(qName)) {
            // sb is still null when no t or v child opened since the c element began, which is how
            // a cell without a value is detected.
            if (currentCellWasEmpty()) {
                addEmptyStringForEmptyCell();
            }

            // Cleared so the next cell's type comes only from its own t attribute.
            dataType = null;
        }
    }

    private String replaceDotWithComma(String text) {
        String result;
        // Exponent forms such as "1.5E10" keep their dot, so only plain decimals get the comma
        // separator.
        if (!text.toLowerCase().contains("e")) {
            result = text.replace(".", ",");
        } else {
            result = text;
        }
        return result;
    }

    private boolean currentCellWasEmpty() {
        return sb == null;
    }

    private void addEmptyStringForEmptyCell() {
        values.add("");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Rows without an r attribute or numbered below startRow never set isDataRow, so their
        // cells are ignored.
        if ("row".equals(qName) && attributes.getValue("r") != null
                && Integer.parseInt(attributes.getValue("r")) >= this.startRow) {
            isDataRow = true;
            values.clear();
            // Reset so that gaps before the first cell count from column 1; for example, a first
            // cell at C5 adds two empty strings.
            previousColumn = 0;
            rowCounter++;
            return;
        }

        if (isDataRow) {
            if ("c".equals(qName)) {
                addMissingCells(attributes);
                // 'c'  is cell
                // If the cell represents an empty string, then the cells has no child <v> element
                dataType = DataTypeEnum.fromT(attributes.getValue("t"));
            } else if ("t".equals(qName) || "v".equals(qName)) {
                sb = new StringBuilder();
                return;
            }
        }
        // Any element other than t or v clears sb, so stray text is not captured and an empty cell
        // stays detectable at its closing c.
        sb = null;
    }

    private void addMissingCells(Attributes attributes) {
        String cellAddress = attributes.getValue("r");
        int currentColumn = convertCellAddressToColumnNumber(cellAddress);
        // Example: the previous cell was B (2) and this one is E (5), so 5 - 2 - 1 = 2 empty
        // strings are added for C and D.
        int cellsToAdd = currentColumn - previousColumn - 1;
        if (cellsToAdd > 0) {
            LOGGER.debug("adding {} missing cell(s) before {}", cellsToAdd, cellAddress);
            for (int i = 0; i < cellsToAdd; ++i) {
                addEmptyStringForEmptyCell();
            }
        }
        previousColumn = currentColumn;
    }

    /**
     * Converts excel cell address (like 'AA12') to column number (like 27)
     * @param cellAddress excel cell address
     * @return number indicating column position
     */
    public static int convertCellAddressToColumnNumber(String cellAddress) {
        // Reads base-26 letters until the first digit. Example "AA12": A gives 1, the second A
        // gives 1*26+1 = 27, and then '1' stops the loop.
        int columnNumber = 0;
        for (int i = 0; i < cellAddress.length(); i++) {
            if (!Character.isDigit(cellAddress.charAt(i))) {
                columnNumber *= 26;
                columnNumber += (cellAddress.charAt(i) - 'A') + 1;
            } else {
                return columnNumber;
            }
        }
        return columnNumber;
    }

    @Override
    public void startDocument() throws SAXException {
        // Resets all per-document state, so the handler starts clean for each parsed sheet.
        isDataRow = false;
        values = new ArrayList<>();
        sb = null;
    }

    private String removeDecimalZeros(String text) {
        // Only plain decimals are trimmed: "1.500" becomes "1.5" and "2.00" becomes "2", while
        // "100" has no dot and keeps its zeros.
        if (text.lastIndexOf('.') == -1 || text.indexOf('E') >= 0 || text.indexOf('e') >= 0) {
            return text;
        }
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private enum DataTypeEnum {
        STRING("ïnlineStr"),
        NUMBER("n"),
        BOOLEAN("b"),
        SHARED_STRING("s"),
        FORMULA_RETURNING_STRING("str");
        private final String t;

        DataTypeEnum(String t) {
            this.t = t;
        }

        private static DataTypeEnum fromT(String t) {
            // Cells with no t attribute are treated as numeric; unknown codes return null, so the
            // value is left unconverted.
            if (t == null) {
                return NUMBER;
            }
            for (DataTypeEnum next : values()) {
                if (t.equals(next.t)) {
                    return next;
                }
            }
            return null;
        }
    }
}
