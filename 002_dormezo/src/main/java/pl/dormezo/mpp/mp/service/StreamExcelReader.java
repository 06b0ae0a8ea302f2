package pl.dormezo.mpp.mp.service;

import java.io.InputStream;
import java.util.Map;

/**
 * Interface for processing raw XML.
 *
 */
public interface StreamExcelReader {

    /**
     * Read shared strings table from input stream.
     */
    public String[] readSharedStringsTable(final InputStream inputStream);

    /**
     * Process XML from input stream and invokes #{@link ExcelRowHandler}
     * handler for each row.
     *
     * @param inputStream       - a stream to process
     * @param sharedStringTable - a shared strings table
     * @param handler           - a #{@link ExcelRowHandler} instance
     */
    public void processStream(
            final InputStream inputStream,
            final String[] sharedStringTable,
            final int minRowNumberToStart,
            final ExcelRowHandler handler);

    /**
     * Maps each sheet name to its relationship id (r:id), the form XSSFReader.getSheet expects.
     */
    public Map<String, String> readSheetName2Ids(InputStream workbookInputStream);

    /**
     * Counts the data rows (rows numbered above 1) in a sheet stream.
     */
    public int countDataRows(final InputStream inputStream);

}
