/*
 * Imports categories from spreadsheet rows, taken either from a single uploaded file or from the
 * .xlsx entries of an archive. Global validation is chosen in the constructor. Both entry points
 * lead to importCategory, which reads the first sheet, skips its first row and turns each later
 * row into a CategoryDto passed to the subclass's saveCategory. Each row's outcome is recorded in
 * the shared import status, and an interruption flag on that status stops the loop between rows.
 * getRoles is a helper for subclasses that parses one CSV line of role codes.
 */
package pl.dormezo.mpp.imports;

import com.google.common.collect.Lists;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public abstract class AbstractMassCategoryImport extends AbstractMassImporter {

    /**
     * A single uploaded file reaches this method without a suffix check here, while zip entries
     * are filtered in importActionZipEntry.
     */
    @Override
    protected void importAction(InputStream input, String fileName) throws IOException {
        importCategory(input, fileName);
    }

    /**
     * @param input
     * @param fileName
     * @throws IOException
     */
    @Override
    protected void importActionZipEntry(InputStream input, String fileName) throws IOException {
        // Entries with any other suffix are skipped silently.
        if (fileName.endsWith(AbstractImporter.CORRECT_SUFIX)) {
            importCategory(input, fileName);
        }
    }

    /**
     * Saves category to database or any other destination.
     *
     * @param categoryDto category to save.
     * @throws ImportException when the category cannot be saved.
     */
    protected abstract void saveCategory(CategoryDto categoryDto);

    /**
     * GLOBAL makes the base class validate the whole upload before any category is saved.
     */
    public AbstractMassCategoryImport(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    /**
     * Sets the column position of each field on the sheet. The number of constants also fixes how
     * many cells are read per row.
     */
    private enum ExcelColumn {

        CODE(0),
        DESCRIPTION(1),
        ACCESS_CONTROL(2);

        public final int columnNumber;

        private ExcelColumn(int columnNumber) {
            this.columnNumber = columnNumber;
        }
    }

    private void importCategory(InputStream input, String filename) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook(input);
        DataFormatter formatter = new DataFormatter();
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();

        // przeskakiwanie headerow
        rowIterator.next();

        // The header row was consumed just above, so every remaining row is treated as data.
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            String[] values = new String[ExcelColumn.values().length];

            for (int i = 0; i < values.length; i++) {
                Cell cell = row.getCell(i);
                // Missing cells become empty strings, so a short row still yields three values.
                if (cell == null) {
                    values[i] = StringUtils.EMPTY;
                } else {
                    // DataFormatter returns the cell as its displayed text, so numeric codes keep
                    // their shown format.
                    values[i] = formatter.formatCellValue(cell);
                }
            }

            CategoryDto categoryDto = new CategoryDto();
            categoryDto.setName(values[ExcelColumn.CODE.columnNumber]);
            categoryDto.setDescription(values[ExcelColumn.DESCRIPTION.columnNumber]);

            // Only the exact text "Tak" enables access control. Any other value, including an
            // empty cell, disables it.
            boolean accessControl = StringUtils.equals("Tak", values[ExcelColumn.ACCESS_CONTROL.columnNumber]);
            categoryDto.setAccessControl(accessControl);

            // A category that cannot be saved is recorded as an error and the next row follows.
            try {
                saveCategory(categoryDto);
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), categoryDto.getName(), true, ImportStatus.FileImportStatus.Phase.IMPORT));
            } catch (ImportException e) {
                // The failed row is recorded with the category name as its code. Exception types
                // other than ImportException are not caught here and end the import.
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), e.getMessage(), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR).withCode(categoryDto.getName()));
            }

            // This runs after the row's status is recorded, so the interrupted row still appears
            // in the results.
            if (importStatus.isInterrupted()) {
                // przerywanie importu przy zamykaniu modalka
                return;
            }
        }
    }

    /**
     * Parses only the first CSV line, e.g. "ADMIN,USER" gives two roles with only their code set.
     * A blank input gives an empty list.
     */
    protected List<SystemRole> getRoles(String csvRoles) {
        if (StringUtils.isBlank(csvRoles)) {
            return Lists.newArrayList();
        }
        try {
            // The trailing newline makes sure the reader sees a complete line.
            if (!csvRoles.endsWith("\n")) {
                csvRoles += "\n";
            }
            StringReader reader = new StringReader(csvRoles);
            CSVReader csvReader = new CSVReader(reader);
            String[] rolesCodes = csvReader.readNext();
            List<SystemRole> roles = new ArrayList<>(rolesCodes.length);

            for (String code : rolesCodes) {
                SystemRole role = new SystemRole();
                role.setCode(code);
                roles.add(role);
            }
            csvReader.close();
            return roles;

        } catch (IOException e) {
            // Read failures are logged and rethrown as ImportException, which is unchecked since
            // this method declares no exceptions.
            String msg = "error deserializing categories";
            log.error(msg, e);
            throw new ImportException(msg, e);
        }
    }
}
