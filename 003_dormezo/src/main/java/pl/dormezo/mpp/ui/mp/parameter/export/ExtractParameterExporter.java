/*
 * Builds a streaming Excel sheet with one row per parameter extract, holding its code, sha and
 * region code, and writes the workbook to a stream. initWithStyleAndHeader must be called first:
 * it stores the stream, creates the sheet on the inherited workbook and writes the header row.
 * addParameterAsNewRow then adds and flushes one row per extract. finish writes the workbook,
 * closes the stream and disposes the workbook, and after it the instance cannot be used again.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.ui.Messages;

public class ExtractParameterExporter extends AbstractExcelExporter {

    /**
     * The Constant logger: class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractParameterExporter.class);

    private OutputStream outputStream;
    /**
     * Index of the next row to create; the header takes row 0, so data starts at row 1.
     */
    private int currentRowNumber;
    private Sheet sheet;

    /**
     * The order of this array fixes the column order that getValue follows, and its length sets
     * how many cells each row gets.
     */
    private final String[] headerNames = {
            Messages.message("parametrization.common.extract.sheet.code"),
            Messages.message("parametrization.common.extract.sheet.sha1"),
            Messages.message("parametrization.common.extract.sheet.region")
    };


    public void initWithStyleAndHeader(final OutputStream out) {
        this.outputStream = out;
        sheet = workBook.createSheet(Messages.message("parametrization.common.extract.sheet"));
        currentRowNumber = 0;
        addHeader();
    }

    public void addParameterAsNewRow(final ExtractedData parameter) {
        // Post-increment: the row is created at the current index and the counter moves on.
        Row row = sheet.createRow(currentRowNumber++);

        for (int colnum = 0; colnum < headerNames.length; colnum++) {
            createDataCell(colnum, getValue(parameter, colnum), row);
        }

        // The cast needs the inherited workbook to make SXSSF sheets; flushing moves rows built so
        // far out of memory, and a failure is only logged.
        try {
            ((SXSSFSheet) sheet).flushRows();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private String getValue(final ExtractedData parameter, final int colnum) {
        switch (colnum) {
            case 0 : return parameter.getCode();
            case 1 : return parameter.getSha();
            case 2 : return parameter.getRegionCode();
            // Reached only for a column past the three headers.
            default : return "";
        }
    }

    public void finish() {
        // Close and dispose run in finally, so they happen even when writing fails; a write error
        // is only logged, and if close throws, dispose is skipped.
        try {
            workBook.write(outputStream);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                outputStream.close();
                workBook.dispose();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // With both fields null, any later call fails, so finish must be the last call.
        workBook = null;
        outputStream = null;
    }

    private void addHeader() {
        // Widths are in 1/256 of a character: 10240 gives 40 characters and 12000 about 47.
        sheet.setColumnWidth(0, 10240);
        sheet.setColumnWidth(1, 12000);
        sheet.setColumnWidth(2, 10240);
        Row header = sheet.createRow(currentRowNumber++);
        int colNumber = 0;
        for (String level : headerNames) {
            createHeaderCell(colNumber++, level, header);
        }
    }
}
