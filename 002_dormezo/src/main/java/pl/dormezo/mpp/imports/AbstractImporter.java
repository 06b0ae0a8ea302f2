package pl.dormezo.mpp.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.utils.Messages;

public abstract class AbstractImporter {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    protected static final String SKIPPED_DIR = "__MACOSX";

    protected static final String CORRECT_SUFIX = ".xlsx";

    protected String uploadedFilename;

    protected ImportStatus importStatus;

    protected ImportResultHandler handler;

    /**
     * Decides where validation runs. Only GLOBAL validates inside validatedZip()/validated();
     * BEFORE_FILE_PROCESSING validates per zip entry during import.
     */
    final ValidationLevel validationLevel;

    public static enum ValidationLevel {

        /**
         * validation shall be applied globally before any insert in DB
         */
        GLOBAL,
        /**
         * validation shall be applied just before file is about to be processed
         */
        BEFORE_FILE_PROCESSING,
        /**
         * don't do any validation
         */
        BEFORE_FILE_IMPORT
    }

    /**
     * @param uploadedFilename file name (or path).
     * @param handler          result handler.
     */
    public AbstractImporter(String uploadedFilename, ImportStatus importStatus, ImportResultHandler handler, ValidationLevel validationLevel) {
        this.uploadedFilename = uploadedFilename;
        this.importStatus = importStatus;
        this.handler = handler;
        this.validationLevel = validationLevel;
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    public abstract void processUploadedFile() throws MissingRightsException;

    /**
     * Positive validations are counted here only under GLOBAL. For other levels
     * AbstractMassImporter sets the count directly with setWithPositiveValidation.
     */
    private void conditionallyUpdateCounter() {
        if (validationLevel == ValidationLevel.GLOBAL) {
            importStatus.addPositiveValidation();
        }
    }

    protected void showValidationResult() {
    }

    /**
     * Ten sposób walidacji jest wykorzystywany w przypadku, gdy walidacja
     * odbywa się przed jakimkolwiek zapisem do bazy.
     *
     * @return
     */
    protected boolean validatedZip() throws IOException {
        // Non-GLOBAL levels skip this pass and report success.
        if (validationLevel != ValidationLevel.GLOBAL) {
            return true;
        }
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int howManyEntries = zipFile.size();
            // The index starts at 1 and also counts directory entries, so the last call gets index
            // equal to zipFile.size().
            int active = 1;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();

                updateStatusDuringValidation(active++, howManyEntries, filename);

                if (!entry.isDirectory()) {
                    try (InputStream input = zipFile.getInputStream(entry)) {
                        oneFileValidation(input, filename);
                    }
                }
            }
        }
        // The result depends on whether any file passed, not on all files passing.
        showValidationResult();
        return importStatus.isSomethingCorrect();
    }

    /**
     * Wspolna walidacja zarowno dla pliku pojedynczego, jak i z tablicy w
     * archiwum.
     *
     * @param input
     * @param filename
     * @return
     */
    private boolean isCorrectCommonValidation(InputStream input, String filename) {
        // The suffix includes the dot and comes from the last dot, e.g. "dir/a.b.xlsx" gives
        // ".xlsx". A name with no dot gives "", which is never accepted. The comparison is
        // case-sensitive, so ".XLSX" is rejected.
        int dotIndex = filename.lastIndexOf(".");
        String fileSuffix = dotIndex < 0 ? "" : filename.substring(dotIndex);

        if (!getCorrectSuffixes(null).contains(fileSuffix)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                    Messages.message("import.incorrectFileType"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return false;
        } else if (filename.contains(SKIPPED_DIR)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename,
                    Messages.message("import.skippedDirectory"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return false;
        } else if (incorrectFileFormat(input, filename)) {
            // msg dodany w custom walidacji
            return false;
        }

        return true;
    }

    /**
     * A file counts as valid only if the common checks pass and customValidation also returns
     * true.
     */
    protected boolean oneFileValidation(InputStream input, String filename) {
        boolean result = false;
        if (isCorrectCommonValidation(input, filename)) {
            // Custom validation (moze zwracac inny message badz pozytywna walidacje)
            if (customValidation(input, filename)) {
                conditionallyUpdateCounter();
                result = true;
            }
        }
        return result;
    }

    /**
     * @param input
     * @param filename
     * @return boolean Informacja czy plik jest zgodny
     */
    protected abstract boolean incorrectFileFormat(InputStream input, String filename);

    /**
     * Custom validation method, in case of need.
     *
     * @param input
     * @param filename
     * @return boolean whatCustomValidationReturns
     */
    protected boolean customValidation(InputStream input, String filename) {
        return true;
    }

    /**
     * @param additionalSufixes
     * @return
     */
    protected Set<String> getCorrectSuffixes(List<String> additionalSufixes) {
        Set<String> correctSuffixes = new HashSet<>();
        correctSuffixes.add(CORRECT_SUFIX);
        if (additionalSufixes != null) {
            correctSuffixes.addAll(additionalSufixes);
        }
        return correctSuffixes;
    }

    /**
     * Custom update of status.
     *
     * @param index
     * @param entriesQuantity
     * @param filename
     */
    protected abstract void updateStatusDuringValidation(int index, int entriesQuantity, String filename);

}
