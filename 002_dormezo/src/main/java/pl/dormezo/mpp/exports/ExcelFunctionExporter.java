/*
 * Writes functions into a one-sheet xlsx workbook, one row per function, with columns in
 * HeaderName declaration order. The call order matches the category exporter:
 * initWithStyleAndHeader, then addFunctionAsNewRow once for each function, then finish. getValue
 * turns each column into text. The script file name and the argument signature depend on whether
 * the implementation is a Rhino or a Groovy function, and the categories become a single CSV line.
 * When a function's values cannot be built, its row is removed and the problem is reported to the
 * caller as a WrongFunctionArgumentException.
 */
package pl.dormezo.mpp.exports;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.exports.function.WrongFunctionArgumentException;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.utils.Messages;

public class ExcelFunctionExporter extends AbstractExcelExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelFunctionExporter.class);

    private Sheet entriesSheet;

    private OutputStream outputStream;

    private int currentRowNumber;

    public ExcelFunctionExporter() {
        super();
    }

    /**
     * Initialize writer with the output stream and create a sheet with necessary style and header definition
     *
     * @param out output stream to the file/client
     */
    public void initWithStyleAndHeader(OutputStream out) {
        this.outputStream = out;
        this.entriesSheet = workBook.createSheet(Messages.message("parametrization.functions.excel.dataSheet"));
        this.currentRowNumber = 0;

        addHeader();
    }

    /**
     * Adds a new row to the sheet in the xlsx file for the given entry.
     *
     * @param function function data
     */
    public void addFunctionAsNewRow(FunctionDto function) throws WrongFunctionArgumentException {
        // The row index is not moved on yet. If any cell fails, the next function reuses this same
        // index.
        Row row = entriesSheet.createRow(this.currentRowNumber);
        for (HeaderName headerName : HeaderName.values()) {
            try {
                createDataCell(headerName.ordinal(), getValue(function, headerName), row);
            } catch (MpException e) {
                LOGGER.error("", e);
                String rootCauseMessage = e.getRootCause().getMessage();
                ExportErrorDetails error = new ExportErrorDetails(function.getName(), Messages.message("parametrization.functions.export.wrongAttribute")+rootCauseMessage);
                entriesSheet.removeRow(row);
                throw new WrongFunctionArgumentException(error);
            }
        }
        // The counter moves on only after every column has been written without error.
        currentRowNumber++;

        try {
            ((SXSSFSheet) this.entriesSheet).flushRows();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Finishes export process and closes resources, I/O exceptions are logged.
     */
    public void finish() {
        // Writes the whole workbook. If the write fails, the finally block still closes the stream
        // and disposes of the workbook's temporary data. Afterwards both fields are null, so this
        // instance cannot export again until initWorkBook and initWithStyleAndHeader run again.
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
        workBook = null;
        outputStream = null;
    }


    /**
     * Gives the cell text for one column. For FUNCTION, a function named "calc" with a Rhino
     * implementation gives "calc.js" and with a Groovy implementation gives "calc.groovy". Any
     * other implementation type throws UnknownFunctionTypeException, and FUNCTION_ARGS does the
     * same. REGION gives "" when there is no region, and any HeaderName not listed here also gives
     * "".
     */
    private String getValue(FunctionDto function, HeaderName headerName) {
        switch (headerName) {
            case NAME:
                return function.getName();
            case TYPE:
                return function.getType();
            case FUNCTION:
                if (function.getImpl() instanceof RhinoFunctionDto) {
                    return function.getName() + ".js";
                } else if (function.getImpl() instanceof GroovyFunctionDto) {
                    return function.getName() + ".groovy";
                } else
                    throw new UnknownFunctionTypeException(function.getImpl().getClass(), function.getImpl().getType());
            case FUNCTION_ARGS:
                if (function.getImpl() instanceof RhinoFunctionDto) {
                    RhinoFunctionDto rhinoFunctionDto = (RhinoFunctionDto) function.getImpl();
                    return rhinoFunctionDto.getArgumentsSignature();
                } else if (function.getImpl() instanceof GroovyFunctionDto) {
                    GroovyFunctionDto groovyFunctionDto = (GroovyFunctionDto) function.getImpl();
                    return groovyFunctionDto.getArgumentsSignature();
                } else
                    throw new UnknownFunctionTypeException(function.getImpl().getClass(), function.getImpl().getType());
            case CATEGORIES:
                return categoryListToCsv(function.getCategories());
            case REGION:
                return function.getRegion() != null ? function.getRegion().getCode() : "";

            default:
                return "";
        }
    }

    /**
     * Doubles each backslash in the category names and writes the names as one line through
     * CSVWriter, which quotes each field by default. For example, the names A and B\C give
     * "A","B\\C".
     */
    private String categoryListToCsv(List<CategoryDto> categories) {
        StringWriter sw = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(sw);
        csvWriter.writeNext(categories.stream().map(input -> input.getName().replace("\\", "\\\\")).toArray(String[]::new));
        String ret = sw.toString();
        try {
            csvWriter.close();
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        // trim removes the line ending that CSVWriter adds after each record.
        return ret.trim();
    }

    /**
     * Adds header to the sheet in the xlsx file.
     */
    private void addHeader() {
        // Header cells are numbered with a counter from 0, which matches the ordinal that
        // addFunctionAsNewRow uses for data cells. The header text is HeaderName.toString(), and
        // one column width is set for each constant.
        HeaderName[] headerNames = HeaderName.values();
        initColumnsWidth(headerNames.length, entriesSheet);
        Row header = entriesSheet.createRow(this.currentRowNumber++);
        int colNumber = 0;
        for (HeaderName level : headerNames) {
            createHeaderCell(colNumber++, level.toString(), header);
        }
    }


}
