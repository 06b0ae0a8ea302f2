/*
 * Collects the outcome of importing a parameter's entries: the total and imported entry counts,
 * errors grouped by row, an optional overall message and a status. The count constructor sets the
 * status from the total, any addError forces it to WARNING, and setStatus can override it
 * afterwards. getErrorMessages flattens the message and every row error into one
 * separator-delimited string.
 */
package pl.dormezo.mpp.imports.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Result of importing parameter entries: number of total and imported entries along with errors per row.
 */
public class ParameterEntryImportResult {

    private GeneralImportStatus status;

    private int totalEntries;
    private int entriesImported;
    /**
     * A row number becomes a key only when its first error is added, so containsErrors is true
     * exactly for rows with at least one error.
     */
    private Map<Integer, Collection<ImportError>> rowToErrorsMapping = new HashMap<Integer, Collection<ImportError>>();
    private String message;

    /**
     * Status is WARNING when there are no entries to import, OK otherwise.
     * @param total because it is known right away, but will be definitely needed later
     */
    public ParameterEntryImportResult(int total) {
        this.totalEntries = total;
        // For example, a total of 0 gives WARNING and a total of 5 gives OK; no entries have been
        // imported yet.
        this.status = totalEntries == 0 ? GeneralImportStatus.WARNING : GeneralImportStatus.OK;
    }

    public ParameterEntryImportResult(GeneralImportStatus status) {
        this(status, null);
    }

    /**
     * Results built from a status leave totalEntries and entriesImported at zero, and the message
     * may be null.
     */
    public ParameterEntryImportResult(GeneralImportStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setEntriesImported(int entriesImported) {
        this.entriesImported = entriesImported;
    }

    public void addPositiveImportResult() {
        entriesImported++;
    }

    /**
     * The first error for a row creates its list; later errors for the same row are appended to
     * it, so nothing is overwritten.
     */
    public void addError(int row, String message) {
        if (!rowToErrorsMapping.containsKey(row)) {
            rowToErrorsMapping.put(row, new ArrayList<>());
        }
        Collection<ImportError> importErrors = rowToErrorsMapping.get(row);
        importErrors.add(new ImportError(row, message));

        //whenever error will be added, status will be forced to WARNING
        this.status = GeneralImportStatus.WARNING;
    }

    public void setStatus(GeneralImportStatus status) {
        this.status = status;
    }

    public boolean containsErrors(int row) {
        return rowToErrorsMapping.containsKey(row);
    }

    public GeneralImportStatus getStatus() {
        return status;
    }

    public int getTotalEntries() {
        return totalEntries;
    }

    public int getEntriesImported() {
        return entriesImported;
    }

    /**
     * Returns null, not an empty collection, for a row that has no errors.
     */
    public Collection<ImportError> getErrors(int row) {
        return rowToErrorsMapping.get(row);
    }

    public String getMessage() {
        return message;
    }

    /**
     * The overall message comes first, then the row errors in HashMap iteration order, which need
     * not follow row numbers. Each message is followed by the separator, so a non-empty result
     * ends with it. With no message and no errors the result is an empty string.
     */
    public String getErrorMessages(String newLineSeparator) {
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message).append(newLineSeparator);
        }
        for (Map.Entry<Integer, Collection<ImportError>> entry : rowToErrorsMapping.entrySet()) {
            sb.append(concatenateRowErrorMessages(entry.getValue(), newLineSeparator));
        }
        return sb.toString();
    }

    private String concatenateRowErrorMessages(Collection<ImportError> errors, String newLineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (ImportError error : errors) {
            sb.append(error.getMessage()).append(newLineSeparator);
        }
        return sb.toString();
    }

    static class ImportError {
        private int row;
        private String message;

        ImportError(int row, String message) {
            this.row = row;
            this.message = message;
        }

        public int getRow() {
            return row;
        }

        public String getMessage() {
            return message;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ParameterEntryImportResult that = (ParameterEntryImportResult) object;

        if (totalEntries != that.totalEntries) return false;
        if (entriesImported != that.entriesImported) return false;
        if (status != that.status) return false;
        // ImportError does not override equals, so this map comparison treats errors as equal only
        // when they are the same objects. Two results built separately with identical messages
        // therefore compare as unequal.
        if (rowToErrorsMapping != null ? !rowToErrorsMapping.equals(that.rowToErrorsMapping) : that.rowToErrorsMapping != null)
            return false;
        return message != null ? message.equals(that.message) : that.message == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual multiply-by-31 scheme.
        int result = status.hashCode();
        result = 31 * result + totalEntries;
        result = 31 * result + entriesImported;
        result = 31 * result + (rowToErrorsMapping != null ? rowToErrorsMapping.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ParameterEntryImportResult{")
               .append("status=").append(status)
               .append(", totalEntries=").append(totalEntries)
               .append(", entriesImported=").append(entriesImported)
               .append(", rowToErrorsMapping=").append(rowToErrorsMapping)
               .append(", message='").append(message).append('\'')
               .append('}').toString();
    }
}
