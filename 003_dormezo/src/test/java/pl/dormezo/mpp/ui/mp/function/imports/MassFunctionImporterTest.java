/*
 * Builds an xlsx workbook in memory and passes it to MassFunctionImporter.incorrectFileFormat to
 * check that a correctly shaped function sheet is accepted. The importer gets only a file name and
 * nulls for its other arguments, so this format check must work without them.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import pl.dormezo.mpp.exports.function.HeaderName;

/**
 * Validation of the function workbooks uploaded for a function import.
 */
public class MassFunctionImporterTest {

    @Test
    public void wellFormedFunctionSheetIsNotReportedAsIncorrect() throws Exception {
        // The four nulls would make any step that needs them fail, so only the format check is
        // exercised.
        MassFunctionImporter importer = new MassFunctionImporter("functions.zip", null, null, null, null);

        assertFalse(importer.incorrectFileFormat(functionSheet(), "f.xlsx"));
    }

    /**
     * A "Functions" sheet with every header column and one function row.
     */
    private static ByteArrayInputStream functionSheet() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet("Functions");
            Row header = sheet.createRow(0);
            Row function = sheet.createRow(1);
            // One column per HeaderName constant, placed at its ordinal and titled with its
            // toString, so the header row follows the enum order exactly. Every cell of the
            // function row starts empty so that no column is missing.
            for (HeaderName name : HeaderName.values()) {
                header.createCell(name.ordinal()).setCellValue(name.toString());
                function.createCell(name.ordinal()).setCellValue("");
            }
            // Only the name and type cells get values; every other column stays an empty string.
            function.getCell(HeaderName.NAME.ordinal()).setCellValue("f.rate");
            function.getCell(HeaderName.TYPE.ordinal()).setCellValue("rhino");
            // The workbook is written to the byte array and returned as a new input stream;
            // try-with-resources closes the workbook and the output stream after the bytes are
            // taken.
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
