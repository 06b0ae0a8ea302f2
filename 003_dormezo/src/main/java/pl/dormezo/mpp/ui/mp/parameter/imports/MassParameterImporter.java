/*
 * Imports parameter definition files, whether uploaded on their own or as zip entries. Each file
 * goes through one StreamParameterImporter after the inherited per-file validation accepts it, and
 * both share this object's importStatus. The overall listener gets file-level progress, and the
 * detail listener is passed to the stream importer for progress within a file. withParameterCode
 * optionally requires every file name to begin with a given code, and a mismatch is recorded as a
 * file status in the IMPORT phase.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.StreamParameterImporter;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

public class MassParameterImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassParameterImporter.class);

    private ParameterExcelImportService parameterExcelImportService;
    private ProgressListener progressListener;
    private IntegerProgressListener detailProgressListener;
    private ParameterImportFacade parameterImportFacade;
    private StreamParameterImporter importer;

    private String parameterCode;

    public MassParameterImporter(String uploadedFilename, ParameterExcelImportService parameterExcelImportService,
                                 ImportResultHandler handler, ParameterImportFacade parameterImportFacade) {
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.BEFORE_FILE_IMPORT);
        this.parameterExcelImportService = parameterExcelImportService;
        this.parameterImportFacade = parameterImportFacade;
    }

    /**
     * Fluent setter, so it can be chained after the constructor. A blank code turns the filename
     * check off.
     */
    public MassParameterImporter withParameterCode(String code) {
        this.parameterCode = code;

        return this;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return true;
    }

    @Override
    public boolean showFinishResults() {
        return true;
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
     * The count argument is ignored; the listener gets the name plus the number of entries that
     * passed validation so far.
     */
    protected void updateStatus(String name, int count) {
        if (progressListener != null) {
            progressListener.nextFile(name, importStatus.getWithPositiveValidation());
        }
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // The path is reduced to the bare file name, e.g. "tmp/P1.xlsx" is reported as
            // "P1.xlsx" with its index and the total.
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename),
                    activeFile, howManyEntries));
        }
    }

    protected void importActionZipEntry(InputStream stream, String fileName) throws IOException {
        importParameter(stream, fileName);
    }

    protected void importAction(InputStream stream, String fileName) throws IOException {
        importParameter(stream, fileName);
    }

    private void importParameter(InputStream stream, String filename) {
        // A file that fails the inherited validation is skipped without error, and later files
        // still get imported.
        if(!oneFileValidation(stream, filename))
            return;

        LOGGER.debug("enter importParameter, filename={}", filename);

        // Created lazily on the first accepted file and reused for every later one. It captures
        // detailProgressListener at that moment, so a listener set afterwards does not reach it.
        if (importer == null) {
            importer = new StreamParameterImporter(parameterImportFacade, parameterExcelImportService,
                    detailProgressListener, importStatus);
        }
        importer.importData(stream, filename);

    }

    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        // Without a code any file name is accepted.
        if (StringUtils.isBlank(parameterCode))
            return false;

        // The check is case-sensitive and applies to the name without its directory. With code
        // "ABC", "in/ABC_2.xlsx" passes while "in/abc_2.xlsx" fails.
        boolean incorrect = !StringUtils.startsWith(FilenameUtils.getName(filename), parameterCode);

        if (incorrect) {
            // The mismatch is recorded against the bare file name with the expected code and the
            // IMPORT phase before reporting the file as incorrect.
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), parameterCode,
                    Messages.message("parametrization.parameters.import.incorrect.filename", parameterCode),
                    ImportStatus.FileImportStatus.Phase.IMPORT));
        }

        return incorrect;
    }
}
