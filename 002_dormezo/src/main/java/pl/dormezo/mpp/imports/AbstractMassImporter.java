package pl.dormezo.mpp.imports;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.POIXMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.utils.Messages;

public abstract class AbstractMassImporter extends AbstractImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMassImporter.class);

    /**
     * With default import status.
     *
     * @param uploadedFilename file name (or path).
     * @param handler          result handler.
     */
    public AbstractMassImporter(String uploadedFilename, ImportResultHandler handler, ValidationLevel validationLevel) {
        this(uploadedFilename, new ImportStatus(), handler, validationLevel);
    }

    /**
     * @param uploadedFilename file name (or path).
     * @param importStatus     current import status.
     * @param handler          result handler.
     */
    public AbstractMassImporter(String uploadedFilename, ImportStatus importStatus, ImportResultHandler handler, ValidationLevel validationLevel) {
        super(uploadedFilename, importStatus, handler, validationLevel);
    }

    @Override
    public void processUploadedFile() throws MissingRightsException {
        try {
            validateAndProcess();
            importStatus.setFinished(true);
        } catch (MissingRightsException e) {
            throw e;
        } catch (ImportException ex) {
            LOGGER.error("Could not process uploaded file " + uploadedFilename, ex);
            importStatus.setException(ex);
        } catch (IOException ex) {
            String msg = Messages.message("import.inputOutputError", uploadedFilename);
            LOGGER.error(msg, ex);
            importStatus.setException(new ImportException(msg, ex));
        } catch (POIXMLException ex) {
            String msg = ex.getCause().getMessage();
            LOGGER.error(msg, ex);
            importStatus.setException(new ImportException(msg));
        } catch (Exception ex) {
            LOGGER.error("", ex);
            importStatus.setException(new ImportException("Could not process uploaded file " + uploadedFilename, ex));
        }
    }

    /**
     * Does nothing when no handler was given.
     */
    public void handleResult() {
        if (handler != null) {
            handler.handleResult(importStatus);
        }
    }

    /**
     * Validates and processes files with all steps in import process.
     *
     * @throws IOException
     */
    private void validateAndProcess() throws IOException, MissingRightsException {
        // The check is case-sensitive. Every other name, including ".ZIP", is treated as a single
        // spreadsheet.
        if (uploadedFilename.endsWith(".zip")) {
            validateAndProcessZip();
        } else {
            validateAndProcessSingleFile();
        }
    }

    private void validateAndProcessSingleFile() throws IOException, MissingRightsException {
        if (validated()) {
            // Under GLOBAL the counter was already raised during validation. Other levels never
            // validated here, so the one file is counted as positive.
            if (validationLevel != ValidationLevel.GLOBAL) {
                importStatus.setWithPositiveValidation(1);
            }
            preProcessSingleFile();
            processSingleFile();
        }
    }

    private boolean validated() throws IOException {
        if (validationLevel != ValidationLevel.GLOBAL) {
            return true;
        }
        try (InputStream input = new FileInputStream(uploadedFilename)) {
            boolean result = oneFileValidation(input, uploadedFilename);
            showValidationResult();
            return result;
        }
    }

    private void validateAndProcessZip() throws IOException, MissingRightsException {
        // preProcessZipFileAction runs only once the zip passed validation, and never for a
        // rejected upload.
        if (validatedZip()) {
            preProcessZipFileAction();
            processZipFile();
        }
    }

    private void processSingleFile() throws IOException, MissingRightsException {
        InputStream input = new FileInputStream(uploadedFilename);
        updateStatus(FilenameUtils.getName(uploadedFilename), 1);
        importAction(input, uploadedFilename);
        input.close();
    }

    /**
     * Action executed before processing zip file.
     *
     * @throws IOException
     */
    protected void preProcessZipFileAction() throws IOException {
        // to be overriden if needed
    }

    /**
     * Main import method. Decides what to do with given input stream, depending
     * on filename entry.
     *
     * @throws IOException
     */
    protected void processZipFile() throws IOException, MissingRightsException {
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Under non-GLOBAL levels every entry, including directories, is counted as positive
            // up front.
            if (validationLevel != ValidationLevel.GLOBAL) {
                importStatus.setWithPositiveValidation(zipFile.size());
            }
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();
                if (!entry.isDirectory() && importStatus.fileIsValid(filename)) {
                    importEntry(zipFile, entry, filename);
                }
                // Interruption is checked after each entry, so an entry already started is
                // finished before the loop stops.
                if (importStatus.isInterrupted()) {
                    // moze byc przerwane jakos w trakcie jednego importu
                    break;
                }
            }
        }
    }

    /**
     * Imports single entry.
     *
     * @param zipFile  archive.
     * @param entry    single entry stored in archive.
     * @param filename filename of entry in archive.
     * @throws IOException
     */
    private void importEntry(ZipFile zipFile, ZipEntry entry, String filename) throws IOException, MissingRightsException {
        try (InputStream input = zipFile.getInputStream(entry)) {
            // Total is the zip's entry count including directories. Progress is updated before
            // per-entry validation, so rejected entries still advance it.
            int totalFiles = zipFile.size();
            updateStatus(FilenameUtils.getName(filename), totalFiles);
            LOGGER.debug("current file: {}", entry.getName());
            if (validatedBeforeProcessing(zipFile, entry, filename)) {
                importActionZipEntry(input, filename);
            }
        }
    }

    /**
     * Checks whether given entry should be processed or simply skipped.
     *
     * @param zipFile
     * @param entry
     * @return
     */
    private boolean validatedBeforeProcessing(ZipFile zipFile, ZipEntry entry, String filename) throws IOException {
        // GLOBAL was validated before import started and BEFORE_FILE_IMPORT validates nothing, so
        // only BEFORE_FILE_PROCESSING checks here.
        if (validationLevel != ValidationLevel.BEFORE_FILE_PROCESSING) {
            return true;
        }
        // Validation reads from its own stream, so the stream passed to importActionZipEntry is
        // still unread.
        return oneFileValidation(zipFile.getInputStream(entry), filename);
    }

    /**
     * Actual import action of an single entry. Method specific for each importer
     * type.
     *
     * @param input
     * @throws IOException
     */
    protected abstract void importActionZipEntry(InputStream input, String fileName) throws IOException, MissingRightsException;

    /**
     * Action executed before processing a single file.
     *
     * @throws IOException
     */
    protected void preProcessSingleFile() throws IOException {
        // to be overriden if needed
    }

    /**
     * Actual import action of an single file. Method specific for each importer
     * type.
     *
     * @param input
     * @param filename
     * @throws IOException
     */
    protected abstract void importAction(InputStream input, String filename) throws IOException, MissingRightsException;

    /**
     * Called once per imported file or entry. totalFiles is 1 for a single file and the zip entry
     * count otherwise.
     */
    protected abstract void updateStatus(String filename, int totalFiles);

}
