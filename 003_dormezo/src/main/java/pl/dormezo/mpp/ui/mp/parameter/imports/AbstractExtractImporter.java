/*
 * Compares parameter checksums read from an uploaded .xlsx extract against the checksums of the
 * current parameter list. It reports one comparison status per parameter code to the handler. The
 * format check looks at the sheet name and the first header cell. Each file then runs
 * processParameters: read the sheet rows into importedParameters, let the subclass fill
 * currentParameters through getShaForCurrentList, then walk the sorted union of codes in
 * allParametersCodes and classify each one. stepName and progress updates tell the UI which phase
 * is running.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.extract.ComparisonStatus;
import pl.dormezo.mpp.mp.api.dto.extract.ExtractComparisonStatus;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractExtractImporter extends AbstractMassImporter implements MassImporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExtractImporter.class);

    /**
     * Optional. updateStatus skips progress reporting while this is null.
     */
    private ProgressListener progressListener;
    /**
     * Used as the progress total for a file, plus 2. The value is whatever the subclass stores
     * here.
     */
    protected int howManyParameters;
    /**
     * A TreeSet, so compareExtracts visits codes in sorted order and each code once, even when it
     * appears in both the extract and the current list.
     */
    protected Set<String> allParametersCodes = new TreeSet<>();
    /**
     * Filled only by readParametersShaFromFile, keyed by the text of the first cell of each row.
     */
    private Map<String, ExtractedData> importedParameters = new HashMap<>();
    /**
     * Left for subclasses to fill in getShaForCurrentList. compareExtracts reads it after that
     * call.
     */
    protected Map<String, ExtractedData> currentParameters = new HashMap<>();
    /**
     * Starts as the file-step message. compareExtracts replaces it with the comparison-step
     * message, so getStepName shows which phase is current.
     */
    protected String stepName;


    /**
     * Uses GLOBAL validation, and sets the initial step label before any file is processed.
     */
    public AbstractExtractImporter(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.file");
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

    @Override
    public boolean showFinishResults() {
        return false;
    }

    @Override
    public String getObjectHeader() {
        return null;
    }

    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        // Only names ending in .xlsx are opened and checked. Any other name returns false here, so
        // it is not flagged by this method.
        if (filename.endsWith(".xlsx")) {
            try {
                XSSFWorkbook myWorkBook = new XSSFWorkbook(stream);
                DataFormatter formatter = new DataFormatter();
                XSSFSheet mySheet = myWorkBook.getSheetAt(0);
                Iterator<Row> rowIterator = mySheet.iterator();
                // Only the first row of the first sheet is read, because invalidFormat needs just
                // the header cell.
                Row row = rowIterator.next();
                myWorkBook.close();
                // The file counts as valid only when both the sheet name and cell A1 match their
                // localized messages.
                if (invalidFormat(formatter, mySheet, row)) {
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                            Messages.message("import.incorrectFileFormat"), false,
                            ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                    return true;

                } else {
                    return false;
                }
            } catch (IOException e) {
                // A read failure is logged and recorded as a validation error. Returning true
                // marks the file as having an incorrect format.
                LOGGER.error("", e);
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                        Messages.message("import.fileError"), false,
                        ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
        }
        return false;
    }

    /**
     * StringUtils.equals treats null safely, so a missing message or empty cell gives a mismatch
     * instead of an exception.
     */
    private boolean invalidFormat(DataFormatter formatter, XSSFSheet mySheet, Row row) {
        return !StringUtils.equals(mySheet.getSheetName(), Messages.message("parametrization.common.extract.sheet"))
                || !StringUtils.equals(formatter.formatCellValue(row.getCell(0)),
                Messages.message("parametrization.common.extract.sheet.code"));
    }

    @Override
    protected void importActionZipEntry(InputStream stream, String fileName) throws IOException {
        processParameters(stream);
    }

    @Override
    protected void importAction(InputStream stream, String fileName) throws IOException {
        processParameters(stream);
    }

    @Override
    protected void updateStatus(String name, int count) {
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(name, "", true,
                ImportStatus.FileImportStatus.Phase.IMPORT));
        if (progressListener != null) {
            // The file status is always recorded, even when no progress listener is set. For
            // example, with howManyParameters = 10 the listener gets 12 as the step total.
            progressListener.nextFile(name, howManyParameters + 2);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {

    }


    /**
     * The order matters: compareExtracts needs both importedParameters and currentParameters
     * filled first.
     */
    private void processParameters(InputStream stream) throws IOException {
        readParametersShaFromFile(stream);
        getShaForCurrentList();
        compareExtracts();
    }

    /**
     * One status is added per code in allParametersCodes, so the handler must be an
     * ExtractImportHandler or the cast fails.
     */
    private void compareExtracts() {
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.step");
        updateStatus(Messages.message("parametrization.common.filters.extract.result.currentStep.name.step.comparison"), 0);
        for (String paramCode : allParametersCodes) {
            ExtractedData inList = currentParameters.get(paramCode);
            ExtractedData inExtract = importedParameters.get(paramCode);
            // A code present on only one side is NOT_IN_LIST when only the extract holds it, ONLY_IN_LIST when only the list does.
            if (Objects.isNull(inList) && Objects.nonNull(inExtract) || Objects.nonNull(inList) && Objects.isNull(inExtract)) {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, Objects.isNull(inList) ? ComparisonStatus.NOT_IN_LIST : ComparisonStatus.ONLY_IN_LIST));
                continue;
            }
            // By this point both sides hold the code. When equalsSha1AndRegion fails, matching
            // getSha values give EQUAL_DIFF_REGION, and differing ones give DIFF.
            if (Objects.nonNull(inList) && !inList.equalsSha1AndRegion(inExtract)) {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode,
                        inList.getSha().equals(inExtract.getSha()) ? ComparisonStatus.EQUAL_DIFF_REGION : ComparisonStatus.DIFF));
                continue;
            }
            ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, ComparisonStatus.EQUAL));
        }
    }

    /**
     * Subclasses must fill currentParameters, keyed like the extract codes. They can also add
     * codes to allParametersCodes so codes found only in the list get compared.
     */
    protected abstract void getShaForCurrentList();


    /**
     * Each row after the header gives a code from column 0, plus the text of columns 1 and 2
     * passed on to ExtractedData. DataFormatter turns every cell into display text. If a code
     * repeats, the later row replaces the earlier map entry, while the set keeps the code once.
     */
    private void readParametersShaFromFile(InputStream stream) throws IOException {
        XSSFWorkbook myWorkBook = new XSSFWorkbook(stream);
        DataFormatter formatter = new DataFormatter();
        XSSFSheet mySheet = myWorkBook.getSheetAt(0);
        Iterator<Row> rowIterator = mySheet.iterator();
        // skip the header row
        rowIterator.next();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            String parameterCode = formatter.formatCellValue(row.getCell(0));
            importedParameters.put(parameterCode, new ExtractedData(parameterCode,
                    formatter.formatCellValue(row.getCell(1)),
                    formatter.formatCellValue(row.getCell(2))));
            allParametersCodes.add(parameterCode);
        }
    }

    /**
     * Read by the UI while an import runs. The value changes once compareExtracts starts.
     */
    public String getStepName() {
        return stepName;
    }
}
