/*
 * Imports categories from uploaded Excel (.xlsx) workbooks by supplying the category-specific
 * steps to AbstractMassCategoryImport. Before the import, incorrectFileFormat opens the workbook
 * and compares the first sheet's name, and the first cell of that sheet's first row, against
 * configured lists of names. It records a VALIDATION-phase error for the file when either check
 * fails or the file cannot be read. Each category is then passed to CategoryImportFacade with
 * overriding on, and an ERROR result is turned into an ImportException. Progress is reported to an
 * optional ProgressListener, with file names stripped of their directories.
 */
package pl.dormezo.mpp.imports.category;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractMassCategoryImport;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class MassCategoryImporter extends AbstractMassCategoryImport implements MassImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassCategoryImporter.class);

    /**
     * This may stay null; both status methods check it first, so the importer runs without a
     * listener.
     */
    private ProgressListener progressListener;
    private CategoryImportFacade importFacade;

    public MassCategoryImporter(String uploadedFilename, CategoryImportFacade importFacade, ImportResultHandler handler) {
        super(uploadedFilename, handler);
        this.importFacade = importFacade;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    /**
     * true, so the results are shown when the import finishes.
     */
    @Override
    public boolean showFinishResults() {
        return true;
    }

    /**
     * Header of finish import dialog
     *
     * @return message key of the header
     */
    @Override
    public String getObjectHeader() {
        return "parametrization.tags.import.object.header";
    }

    @Override
    protected void updateStatus(String name, int count) {
        // FilenameUtils.getName drops any directory part, so "uploads/cat.xlsx" is reported as
        // "cat.xlsx" together with the count.
        if (progressListener != null)
            progressListener.nextFile(FilenameUtils.getName(name), count);
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        // The localized text is built from "import.validationStatus" with the bare file name,
        // activeFile and howManyEntries as its arguments.
        if (progressListener != null)
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile,
                    howManyEntries));
    }

    @Override
    protected void saveCategory(CategoryDto category) {
        // Always overrides existing categories. An ERROR result is thrown with its message, so the
        // category is reported as failed.
        CategoryImportResult result = importFacade.importCategory(category, true);
        // With overriding on, the facade's other outcomes are OK with CREATED or UPDATED, and both
        // return normally here.
        if (result.getImportStatus() == GeneralImportStatus.ERROR) {
            throw new ImportException(result.getMessage());
        }
    }

    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        XSSFWorkbook workbook = null;
        try {
            // Only .xlsx content is read here; an IOException while reading goes to the catch
            // block below.
            workbook = new XSSFWorkbook(stream);
            DataFormatter formatter = new DataFormatter();
            // Only the first sheet is checked; any other sheets are ignored by this validation.
            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // An empty sheet leaves row null, and invalidFormat counts that as a wrong format.
            Row row = rowIterator.hasNext() ? rowIterator.next() : null;
            workbook.close();
            if (invalidFormat(formatter, sheet, row)) {
                // The file is recorded as failed in the VALIDATION phase, and returning true marks
                // it as wrongly formatted.
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                        FilenameUtils.getName(filename),
                        Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                        ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
            return false;
        } catch (IOException e) {
            LOGGER.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                    FilenameUtils.getName(filename),
                    Messages.message("import.fileError"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
            return true;
        }
    }

    /**
     * The format is wrong if any one check fails: the sheet name is not among the names under
     * "parametrization.tags.excel.dataSheet", the first row is missing, or the first cell's text
     * is not among the names under the columns key. Short-circuit || means row.getCell is reached
     * only when row is not null. DataFormatter compares the cell by its displayed text.
     */
    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
        return !Messages.multiMessage("parametrization.tags.excel.dataSheet").contains(sheet.getSheetName())
                || row == null
                || !Messages.multiMessage("parametrization.tags.excel.dataSheet.columns.name").
                contains(formatter.formatCellValue(row.getCell(0)));
    }
}
