/*
 * Checks whether an uploaded Excel workbook of functions has the expected layout before it is
 * imported, and records each failure as a validation-phase error in the supplied ImportStatus.
 * isValidFormat reads only the first sheet and its first row. invalidFormat tests the sheet name
 * and the first header cell, then haveNecessaryColumns compares the header texts with HeaderName,
 * letting either legacy Rhino column stand in for the function columns. Read errors and a sheet
 * without rows are reported as a file error rather than thrown. getAcceptedSuffixes stands apart
 * and lists the JS and Groovy suffixes.
 */
package pl.dormezo.mpp.superpack.imports.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.exports.function.LegacyFunctionHeaderName;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.function.CorrectFileSuffixes;
import pl.dormezo.mpp.utils.Messages;

public class FunctionFileFormatValidator {
    private static Logger log = LoggerFactory.getLogger(FunctionFileFormatValidator.class);

    /**
     * Returns true only when the sheet passes both the sheet-name check and the header check. The
     * format failure, the header failure and the catch path each add one error entry and leave
     * isValid false.
     */
    public boolean isValidFormat(InputStream inputStream, String uploadedFileName, ImportStatus status) {
        boolean isValid = false;
        try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream)) {
            DataFormatter dataFormatter = new DataFormatter();
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
             Iterator<Row> rowIterator = xssfSheet.iterator();
             // On a sheet with no rows, next() throws NoSuchElementException, which the catch
             // below turns into the file-error status.
             Row headerRow = rowIterator.next();
             if (invalidFormat(dataFormatter, xssfSheet, headerRow)) {
                 status.addFileStatus(new ImportStatus.FileImportStatus(uploadedFileName,
                         Messages.message("import.incorrectFileFormat"), false,
                         ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
             } else if (haveNecessaryColumns(headerRow)) {
                 // A header row with no row after it records an empty-file error entry.
                 if (!rowIterator.hasNext()) {
                     status.addFileStatus(new ImportStatus.FileImportStatus(uploadedFileName,
                             Messages.message("parametrization.functions.import.emptyFile"), false,
                             ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                 }
                 isValid = true;
             } else {
                 // The message lists every HeaderName value so the user sees the whole expected
                 // header set.
                 status.addFileStatus(new ImportStatus.FileImportStatus(uploadedFileName,
                         Messages.message("import.incorrect.headers",
                                 Arrays.toString(HeaderName.values())), false,
                         ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
             }
        } catch (IOException | NoSuchElementException e) {
            log.error("", e);
            status.addFileStatus(new ImportStatus.FileImportStatus(uploadedFileName,
                    Messages.message("import.fileError"), false,
                    ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
        }
        return isValid;
    }

    /**
     * True unless both conditions hold: the sheet name is contained in the dataSheet
     * multi-message, and the first header cell, formatted as displayed text, equals "name"
     * exactly. The comparison is case-sensitive and null-safe through StringUtils.equals.
     */
    private boolean invalidFormat(DataFormatter dataFormatter, XSSFSheet sheet, Row row) {
        return !(Messages.multiMessage("parametrization.functions.excel.dataSheet").contains
                (sheet.getSheetName()) && StringUtils.equals(dataFormatter.formatCellValue(row.getCell(0)), "name"));
    }

    /**
     * Header order, duplicates and extra columns do not matter, because each HeaderName's
     * toString() is looked up in a set of the formatted cell texts. For example, a file lacking
     * FUNCTION and FUNCTION_ARGS still passes if it has either Rhino column, but lacking any other
     * HeaderName fails at once.
     */
    private boolean haveNecessaryColumns(Row headerRow) {
        DataFormatter dataFormatter = new DataFormatter();
        Set<String> existingHeaders = new HashSet<>(getHeaders(dataFormatter, headerRow));
        for (HeaderName header : HeaderName.values()) {
            if (!existingHeaders.contains(header.toString())) {
                if(isLegacyColumn(existingHeaders, header)) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private List<String> getHeaders(DataFormatter dataFormatter, Row headerRow) {
        List<String> headers = new ArrayList<>();
        // cellIterator visits only cells that exist in the row, so a never-created cell between
        // headers adds no entry.
        Iterator<Cell> headerCellIterator = headerRow.cellIterator();
        while (headerCellIterator.hasNext()) {
            headers.add(dataFormatter.formatCellValue(headerCellIterator.next()));
        }
        return headers;
    }

    private boolean isLegacyColumn(Set<String> headers, HeaderName header) {
        return isEquivalentLegacyColumn(header) && containsLegacyColumn(headers);
    }

    private boolean isEquivalentLegacyColumn(HeaderName header) {
        return (HeaderName.FUNCTION.equals(header) || HeaderName.FUNCTION_ARGS.equals(header));
    }

    /**
     * Either legacy column is enough, so one Rhino header covers both FUNCTION and FUNCTION_ARGS.
     */
    private boolean containsLegacyColumn(Set<String> headers) {
        return headers.contains(LegacyFunctionHeaderName.RHINO_FUNCTION.toString()) || headers
                .contains(LegacyFunctionHeaderName.RHINO_FUNCTION_ARGS.toString());
    }

    public List<String> getAcceptedSuffixes() {
        // Builds a new mutable list on each call, so callers may change it freely.
        return new ArrayList<>(Arrays.asList(CorrectFileSuffixes.JS.getSuffix(), CorrectFileSuffixes.GROOVY.getSuffix()));
    }
}
