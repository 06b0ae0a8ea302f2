/*
 * Imports one parameter's entries from .csv or .txt files, run as a mass import with validation
 * before each file. For each file, importParameter first runs oneFileValidation, then builds a
 * CsvEntriesImportExecutor from the file name, the configured delimiter and the stream. It wraps
 * that executor with the target ParameterDto in an import configuration and hands it to
 * ParameterImportFacade. An ERROR result is turned into an ImportException. File-level progress
 * goes to progressListener, and per-entry progress goes to detailProgressListener through the
 * executor.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.CsvEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

public class CSVParameterImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSVParameterImporter.class);

    private final ParameterDto parameter;
    private ParameterExcelImportService importService;
    private ProgressListener progressListener;
    private IntegerProgressListener detailProgressListener;
    private ParameterImportFacade parameterImportFacade;
    /**
     * Null until setDelimiter is called. It is passed unchanged into each CsvProperties.
     */
    private String delimiter;

    public CSVParameterImporter(ParameterDto parameterDto, String uploadedFilename, ParameterExcelImportService importService,
                                ParameterImportFacade parameterImportFacade, ImportResultHandler handler) {
        // BEFORE_FILE_IMPORT makes importParameter run oneFileValidation on each file before
        // importing it.
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.BEFORE_FILE_IMPORT);
        this.importService = importService;
        this.parameterImportFacade = parameterImportFacade;
        this.parameter = parameterDto;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        // Returning true tells the caller to supply a detail listener, which each new executor
        // receives.
        return true;
    }

    @Override
    public boolean showFinishResults() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
        this.detailProgressListener = progressListener;
    }

    @Override
    public String getObjectHeader() {
        return "parametrization.parameters.import.object.header";
    }

    /**
     * The progress total is the number of files that passed validation, taken from importStatus.
     */
    @Override
    protected void updateStatus(String name, int count) {
        if (progressListener != null) {
            progressListener.nextFile(name, importStatus.getWithPositiveValidation());
        }
    }

    /**
     * Shows a localized message with the bare file name and the "activeFile of howManyEntries"
     * position.
     */
    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            progressListener.nextFile(
                    Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    @Override
    protected void importActionZipEntry(InputStream stream, String fileName) throws IOException {
        importParameter(stream, fileName);
    }

    @Override
    protected void importAction(InputStream stream, String fileName) throws IOException {
        importParameter(stream, fileName);
    }

    /**
     * A file that fails validation is skipped without an exception, and the next file still runs.
     */
    private void importParameter(InputStream stream, String filename) {
        if (!oneFileValidation(stream, filename)) {
            return;
        }
        LOGGER.debug("enter importParameter, filename={}", filename);
        ParameterImportResult importResult = importParameter(new CsvEntriesImportExecutor.CsvProperties(filename, delimiter, stream));
        LOGGER.debug("import result:{}", importResult);
        // Every error message of the result is joined with the platform line separator into one
        // exception, which stops this file's import.
        if (GeneralImportStatus.ERROR == importResult.getImportStatus()) {
            throw new ImportException(importResult.getErrorMessages(System.lineSeparator()));
        }
    }

    private ParameterImportResult importParameter(CsvEntriesImportExecutor.CsvProperties csvProperties) {
        return parameterImportFacade.importParameter(
                new EntriesFetchExecutorImportConfiguration(createCsvEntriesExecutor(csvProperties), parameter));
    }

    /**
     * A new executor is built per file, so each one gets the stream, delimiter and detail listener
     * current at that moment.
     */
    private CsvEntriesImportExecutor createCsvEntriesExecutor(CsvEntriesImportExecutor.CsvProperties csvProperties) {
        return new CsvEntriesImportExecutor(csvProperties, detailProgressListener, importService);
    }

    /**
     * Format checking is turned off. Any file that passes the suffix check goes on to validation
     * and import.
     */
    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        return false;
    }

    /**
     * Whatever list the caller passes is ignored. The parent always receives .txt and .csv as the
     * extra suffixes.
     */
    @Override
    protected Set<String> getCorrectSuffixes(List<String> additionalSufixes) {
        return super.getCorrectSuffixes(Arrays.asList(".txt", ".csv"));
    }

    /**
     * Must be set before a file is imported, because the value is read when each CsvProperties is
     * created.
     */
    public void setDelimiter(String value) {
        this.delimiter = value;
    }
}
