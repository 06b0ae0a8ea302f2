/*
 * Imports roles, rights and the links between them from an .xlsx workbook, reading three sheets in
 * a fixed order: roles from sheet 0, rights from sheet 1 and role–right pairs from sheet 2. On
 * each sheet the first row is skipped as a header. Columns 0 and 1 of every remaining row are
 * turned into text and passed to the abstract save hooks, together with a zero-based row counter.
 * Progress is reported through updateStatus before each sheet and once more at the end. Each sheet
 * loop checks importStatus for interruption after saving a row.
 */
package pl.dormezo.mpp.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

public abstract class AbstractMassRolesImport extends AbstractMassImporter {

    /**
     * Passed as the total to every updateStatus call in this class.
     */
    private final static int HOW_MANY_STEPS = 5;
    /**
     * Name of the file or zip entry being imported. It is assigned before importData runs, so it
     * is current while the save hooks are called.
     */
    protected String fileName;

    public AbstractMassRolesImport(final String uploadedFilename, final ImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    @Override
    protected void importActionZipEntry(final InputStream stream, final String fileName) throws IOException {
        this.fileName = fileName;
        importData(stream);
    }

    @Override
    protected void importAction(final InputStream stream, final String fileName) throws IOException {
        this.fileName = fileName;
        importData(stream);
    }

    /**
     * rowIndex counts data rows from 0 and excludes the header, so the first role under the header
     * arrives as 0.
     */
    protected abstract void saveRole(SystemRole systemRole, int rowIndex);

    protected abstract void saveRight(SystemRightDto systemRight, int rowIndex);

    /**
     * Both codes are the text of columns 0 and 1 on sheet 2, passed exactly as DataFormatter
     * renders them.
     */
    protected abstract void saveRoleRight(String roleCode, String rightCode, int rowIndex);

    private void importData(final InputStream stream) throws IOException {
        // A stream that is not a valid OOXML workbook fails here with an exception, before any
        // hook runs.
        var workbook = new XSSFWorkbook(stream);
        // Renders cells as their displayed text. Missing cells (null) come out as an empty string.
        var formatter = new DataFormatter();
        // Roles and rights are saved before the pairs that link them.
        importRoles(workbook, formatter);
        importRights(workbook, formatter);
        importRolesRights(workbook, formatter);
        // A final update with an empty name follows the three sheets.
        updateStatus("", HOW_MANY_STEPS);
    }

    private void importRolesRights(final XSSFWorkbook workbook, final DataFormatter formatter) {
        // getSheetAt throws if the workbook has fewer than three sheets.
        var sheet = workbook.getSheetAt(2);
        var rowIterator = sheet.iterator();
        // Skips the header row. On a sheet with no rows this next() throws. The iterator visits
        // only rows that exist in the file, so rowInx counts present rows, not sheet row numbers.
        rowIterator.next();
        updateStatus("roles-rights", HOW_MANY_STEPS);
        int rowInx = 0;
        while (rowIterator.hasNext()) {
            var row = rowIterator.next();
            saveRoleRight(formatter.formatCellValue(row.getCell(0)), formatter.formatCellValue(row.getCell(1)), rowInx++);
            // The interruption check comes after the save, so the current row is stored before the
            // loop ends.
            if (importStatus.isInterrupted()) return;
        }
    }

    private void importRights(final XSSFWorkbook workbook, final DataFormatter formatter) {
        var sheet = workbook.getSheetAt(1);
        var rowIterator = sheet.iterator();
        rowIterator.next();
        updateStatus("rights", HOW_MANY_STEPS);
        int rowInx = 0;
        while (rowIterator.hasNext()) {
            // A fresh DTO is built for each row, because every row is handed to saveRight
            // separately.
            var systemRight = new SystemRightDto();
            var row = rowIterator.next();
            systemRight.setCode(formatter.formatCellValue(row.getCell(0)));
            systemRight.setDescription(formatter.formatCellValue(row.getCell(1)));
            saveRight(systemRight, rowInx++);
            if (importStatus.isInterrupted()) return;
        }
    }

    private void importRoles(final XSSFWorkbook workbook, final DataFormatter formatter) {
        var sheet = workbook.getSheetAt(0);
        var rowIterator = sheet.iterator();
        rowIterator.next();
        updateStatus("roles", HOW_MANY_STEPS);
        int rowInx = 0;
        while (rowIterator.hasNext()) {
            var systemRole = new SystemRole();
            var row = rowIterator.next();
            systemRole.setCode(formatter.formatCellValue(row.getCell(0)));
            systemRole.setDescription(formatter.formatCellValue(row.getCell(1)));
            saveRole(systemRole, rowInx++);
            if (importStatus.isInterrupted()) return;
        }
    }

}
