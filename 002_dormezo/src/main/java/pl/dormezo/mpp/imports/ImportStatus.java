/*
 * Mutable tally for a whole import run. It holds per-file status entries, warnings, an exception,
 * finished and interrupted flags, execution counters and a row cursor. Every change to the
 * success, skip and error tallies goes through addFileStatus, which also resets the row cursor to
 * startRow, so the cursor counts rows within the current file. The tallies are computed when
 * entries are added, so removing entries later with clearErrors leaves succeededCount and
 * skippedCount unchanged.
 */
package pl.dormezo.mpp.imports;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

public class ImportStatus {

    private List<String> warnings = new ArrayList<>();
    private ImportException exception;
    private boolean finished = false;
    private List<FileImportStatus> filesStatus = new ArrayList<>();
    private int succeededCount;
    private int skippedCount;
    /**
     * Names of entries whose status is ERROR, already reduced to the bare file name. A file that
     * fails twice appears twice, so getErrorsCount counts entries, not distinct files.
     */
    private List<String> filesWithErrors = new ArrayList<>();
    /**
     * Set or incremented by callers. isSomethingCorrect only checks that it is above zero.
     */
    private int withPositiveValidation;
    private boolean interrupted;
    private int howManyToExecute;
    private int howManyExecuted;
    /**
     * Start value for currentFileRow. currentFileRow is reset to it on setStartRow and after each
     * added file entry.
     */
    private int startRow;
    private int currentFileRow;

    public boolean isSomethingWrong() {
        return !filesWithErrors.isEmpty();
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public ImportException getException() {
        return exception;
    }

    public void setException(ImportException exception) {
        this.exception = exception;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * succeed and status are checked independently. An entry from createSkipped has succeed true
     * and status SKIP, so it raises both succeededCount and skippedCount.
     */
    public void addFileStatus(FileImportStatus fileStatus) {
        filesStatus.add(fileStatus);
        if (fileStatus.isSucceed()) {
            succeededCount += 1;
        }
        if (fileStatus.getStatus() == FileImportStatus.Status.SKIP) {
            skippedCount += 1;
        }
        if (fileStatus.getStatus() == FileImportStatus.Status.ERROR) {
            filesWithErrors.add(fileStatus.getFilename());
        }
        // Each new file entry starts the row cursor again at startRow.
        resetCurrentFileRow();
    }

    public void setStartRow(final int startRow) {
        this.startRow = startRow;
        // Resets the cursor at once, so the new start applies to the current file as well.
        resetCurrentFileRow();
    }

    /**
     * Returns the value from before the increment: with startRow 2, the first call returns 2 and
     * leaves the cursor at 3.
     */
    public int incrementCurrentFileRow() {
        return currentFileRow++;
    }

    private void resetCurrentFileRow() {
        this.currentFileRow = startRow;
    }

    public int getCurrentFileRow() {
        return currentFileRow;
    }

    public int getTotalCount() {
        // Counts every entry, whether succeeded, skipped or failed.
        return filesStatus.size();
    }

    public int getSucceededCount() {
        return succeededCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public List<FileImportStatus> getFileImportStatusList() {
        return filesStatus;
    }

    public int getWithPositiveValidation() {
        return withPositiveValidation;
    }

    public void setWithPositiveValidation(int withPositiveValidation) {
        this.withPositiveValidation = withPositiveValidation;
    }

    public void addPositiveValidation() {
        withPositiveValidation += 1;
    }
    
    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean isSomethingCorrect() {
        return withPositiveValidation > 0;
    }

    public void addAll(Iterable<FileImportStatus> statuses) {
        for(FileImportStatus s : statuses) {
            addFileStatus(s);
        }
    }

    /**
     * Concatenates, with no separator, the fault info of every ERROR entry whose stored short name
     * equals the argument. A blank name yields an empty string.
     */
    public String getErrors(String filename) {
        if (StringUtils.isBlank(filename)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (FileImportStatus fileImportStatus : filesStatus) {
            if (filename.equals(fileImportStatus.getFilename())) {
                // Only Status.ERROR entries contribute. Entries built by createFailed carry INFO
                // status, so their messages are not included.
                if (fileImportStatus.status == FileImportStatus.Status.ERROR) {
                    result.append(fileImportStatus.getFaultInfo());
                }
            }
        }
        return result.toString();
    }

    /**
     * The to-execute and executed counters are set and reset independently; nothing here keeps
     * them consistent with each other.
     */
    public void setHowManyToExecute(int howMany) {
        this.howManyToExecute = howMany;
    }

    public void incrementHowManyExecuted() {
        this.howManyExecuted += 1;
    }

    public void resetHowManyToExecute() {
        this.howManyToExecute = 0;
    }

    public void resetHowManyExecuted() {
        this.howManyExecuted = 0;
    }

    public int getHowManyToExecute() {
        return howManyToExecute;
    }

    public int getHowManyExecuted() {
        return howManyExecuted;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void clearWarnings() {
        warnings.clear();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    @Getter
    public static class FileImportStatus {

        public enum Phase {
            VALIDATION, IMPORT
        };

        public enum Status {
            INFO, SKIP, WARNING, ERROR
        };
        
        private String filename;
        private String code;
        private boolean succeed;
        private Throwable faultCause;
        private String faultInfo;
        private final Phase phase;
        private final Status status;

        //TODO rewrite using builder.
        public FileImportStatus(boolean succeed) {
            this.succeed = succeed;
            this.phase = Phase.IMPORT;
            this.status = Status.INFO;
        }

        public FileImportStatus(String filename, String code, boolean succeed, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.succeed = succeed;
            this.phase = phase;
            this.status = Status.INFO;
        }

        /**
         * Always unsuccessful, yet status stays INFO. faultInfo carries the message.
         */
        public FileImportStatus(String filename, String code, String faultInfo, Phase phase) {
            this.filename = getOnlyFileName(filename);
            this.code = code;
            this.faultInfo = faultInfo;
            this.succeed = false;
            this.phase = phase;
            this.status = Status.INFO;
        }
        
        public FileImportStatus(String filename, String faultInfo, boolean succeed, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultInfo = faultInfo;
            this.succeed = succeed;
            this.phase = phase;
            this.status = status;
        }

        /**
         * succeed is not assigned and keeps its default of false.
         */
        public FileImportStatus(String filename, Throwable faultCause, String faultInfo, Phase phase, Status status) {
            this.filename = getOnlyFileName(filename);
            this.faultCause = faultCause;
            this.faultInfo = faultInfo;
            this.phase = phase;
            this.status = status;
        }

        /**
         * Marked successful with SKIP status. The message goes into faultInfo and the code is
         * added afterwards.
         */
        public static FileImportStatus createSkipped(String filename, String code, String message) {
            return new FileImportStatus(filename, message, true, Phase.IMPORT, Status.SKIP).withCode(code);
        }
        
        public static FileImportStatus createDone(String filename, String code) {
            return new FileImportStatus(filename, code, true, Phase.IMPORT);
        }

        /**
         * Produces an unsuccessful INFO entry. It does not enter filesWithErrors and does not
         * count as succeeded.
         */
        public static FileImportStatus createFailed(String filename, String code, String message) {
            return new FileImportStatus(filename, code, message, Phase.IMPORT);
        }

        public FileImportStatus withFaultInfo(String faultInfo) {
            this.faultInfo = faultInfo;
            return this;
        }

        public FileImportStatus withCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * Strips any directory part, for example "dir/sub/a.xlsx" becomes "a.xlsx". Null or blank
         * names pass through unchanged.
         */
        private String getOnlyFileName(String filename) {
            return StringUtils.isNotBlank(filename)
                    ? FilenameUtils.getName(filename)
                    : filename;
        }
    }

    /**
     * Compared against the short names stored in filesWithErrors, so callers must pass a name
     * without directories.
     */
    public boolean fileIsValid(String filename) {
        return !filesWithErrors.contains(filename);
    }

    public int getErrorsCount() {
        return filesWithErrors.size();
    }

    /**
     * Removes every unsuccessful entry and clears the error names. SKIP entries from createSkipped
     * are kept because they count as succeeded. succeededCount and skippedCount are not
     * recomputed.
     */
    public void clearErrors() {
        
        // Removal goes through the iterator so that the list can change while it is being
        // traversed.
        Iterator<FileImportStatus> iterator = filesStatus.iterator();
        while (iterator.hasNext()) {
            FileImportStatus fileStatus = iterator.next();
            if (!fileStatus.isSucceed()) {
                iterator.remove();
            }
        }
        
        filesWithErrors.clear();
    }
}
