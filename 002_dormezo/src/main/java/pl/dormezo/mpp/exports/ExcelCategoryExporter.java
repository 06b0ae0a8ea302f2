/*
 * Writes categories into a one-sheet xlsx workbook and sends it to an output stream. Call the
 * methods in this order: initWithStyleAndHeader with the stream, addCategoryAsNewRow once for each
 * category, then finish once. The ExcelColumn enum pairs each column index with its header text
 * and a value function, so the header and the data rows always share one column layout. finish
 * sets the workbook and stream to null, so another export on the same instance needs initWorkBook
 * and initWithStyleAndHeader to run again.
 */
package pl.dormezo.mpp.exports;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.utils.Messages;

public class ExcelCategoryExporter extends AbstractExcelExporter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Sheet entriesSheet;

    private OutputStream outputStream;

    private int currentRowNumber;

    public ExcelCategoryExporter() {
        super();
    }

    /**
     * Enum constants are created when the class is first initialised, so each header text is
     * fetched from Messages once at that time and not again for each export.
     */
    private enum ExcelColumn {
        NAME(0, Messages.message("parametrization.tags.excel.dataSheet.columns.name"), CategoryDto::getName),
        DESCRIPTION(1, Messages.message("parametrization.tags.excel.dataSheet.columns.description"), CategoryDto::getDescription),
        ROLES(2, Messages.message("parametrization.tags.excel.dataSheet.columns.accessControl"),
                input -> {
                    assert input != null;
                    // Writes "Tak" when access control is on and "Nie" when it is off. The assert
                    // only runs when assertions are enabled.
                    return input.isAccessControl() ? "Tak" : "Nie";
                });

        public final int columnNumber;
        public final String headerName;
        public final transient Function<CategoryDto, String> generateValue;

        ExcelColumn(int columnNumber, String headerName, Function<CategoryDto, String> generateValue) {
            this.columnNumber = columnNumber;
            this.headerName = headerName;
            this.generateValue = generateValue;
        }
    }

    /**
     * Initialize writer with the output stream and create a sheet with necessary style and header definition
     *
     * @param out output stream to the file/client
     */
    public void initWithStyleAndHeader(OutputStream out) {
        this.outputStream = out;
        this.entriesSheet = workBook.createSheet(Messages.message("parametrization.tags.excel.dataSheet"));
        // Row 0 is kept for the header that addHeader writes, so data rows start at 1.
        this.currentRowNumber = 0;

        addHeader();
    }

    /**
     * Adds a new row to the sheet in the xlsx file for the given entry.
     *
     * @param category category data
     */
    public void addCategoryAsNewRow(CategoryDto category) {
        // The post-increment uses the current index for this row and then moves the counter on by
        // one.
        Row row = entriesSheet.createRow(this.currentRowNumber++);

        for (ExcelColumn column : ExcelColumn.values())
            createDataCell(column.columnNumber, column.generateValue.apply(category), row);

        try {
            ((SXSSFSheet)this.entriesSheet).flushRows();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Finishes export process and closes resources, I/O exceptions are logged.
     */
    public void finish() {
        try {
            // If the write fails, the error is logged, and the finally block still closes the
            // stream and disposes of the workbook's temporary data.
            workBook.write(outputStream);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } finally {
            try {
                outputStream.close();
                workBook.dispose();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        workBook = null;
        outputStream  = null;
    }

    /**
     * Adds header to the sheet in the xlsx file.
     */
    private void addHeader() {
        // Three widths are set, one for each of the three ExcelColumn constants. A new column
        // needs this count raised too.
        initColumnsWidth(3, entriesSheet);
        Row header = entriesSheet.createRow(this.currentRowNumber++);
        for (ExcelColumn column : ExcelColumn.values())
            createHeaderCell(column.columnNumber, column.headerName, header);
    }
}
