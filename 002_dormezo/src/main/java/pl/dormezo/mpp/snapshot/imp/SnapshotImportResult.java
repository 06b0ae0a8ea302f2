/*
 * Collects per-element import job results and folds their statuses into one overall import status.
 * addResult stores each result under its element in the map, so a second result for the same
 * element replaces the first, and merges the job status into the current one. After elements are
 * cleaned or published, the recalculate methods rebuild the status from the stored results.
 * isAllowedToBeProcessedFurther then gates later steps on the resulting status.
 */
package pl.dormezo.mpp.snapshot.imp;

import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;
import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;
import static pl.dormezo.mpp.imports.GeneralImportStatus.PUBLISHED;
import static pl.dormezo.mpp.imports.GeneralImportStatus.SKIP;
import static pl.dormezo.mpp.imports.GeneralImportStatus.WARNING;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@Data
public class SnapshotImportResult {
    /**
     * EnumMap keeps one result per element and iterates in SnapshotElement declaration order,
     * which is also the order toString prints.
     */
    private Map<SnapshotElement, ImportJobResult> jobResults = new EnumMap<>(SnapshotElement.class);
    private GeneralImportStatus importStatus = GeneralImportStatus.OK;
    private String message;
    @Getter(AccessLevel.PRIVATE)
    private boolean wasAutocommitEnabled;

    public void addResult(ImportJobResult jobResult) {
        jobResults.put(jobResult.getElement(), jobResult);
        setGlobalImportStatus(jobResult.getJobStatus());
    }

    private void setGlobalImportStatus(GeneralImportStatus status) {
        // From OK any status is taken, WARNING and SKIP take any non-OK status, and ERROR never
        // changes. For example, WARNING then SKIP gives SKIP, SKIP then WARNING gives WARNING, and
        // ERROR then OK stays ERROR.
        switch (importStatus) {
            case OK:
                importStatus = status;
                break;
            case WARNING:
                if (status != OK) {
                    importStatus = status;
                }
                break;
            case SKIP:
                if (status != OK) {
                    importStatus = status;
                }
                break;
            case ERROR:
                //do nothing
                break;
            default:
                throw new IllegalArgumentException("unknown import status:" + status);
        }
    }

    /**
     * Earlier ERROR or SKIP outcomes are discarded: the status becomes WARNING if any stored
     * result is WARNING, otherwise OK.
     */
    public void recalculateStatuesAfterCleaningElements() {
        if (wasAnyResultWithStatus(WARNING)) {
            importStatus = WARNING;
        } else {
            importStatus = OK;
        }
    }

    public void recalculateStatusAfterPublishing() {
        // Without autocommit nothing changes; with it PUBLISHED wins over ERROR, and if neither
        // appears the current status is kept.
        if (wasAutocommitEnabled) {
            if (wasAnyResultWithStatus(PUBLISHED)) {
                importStatus = PUBLISHED;
            } else if (wasAnyResultWithStatus(ERROR)) {
                importStatus = ERROR;
            }
        }
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException where
     * the caller uses the value; an element with no stored result gives an empty Optional.
     */
    @SuppressWarnings("unchecked")
    public <T extends ImportJobResult> Optional<T> findJobResult(SnapshotElement element) {
        return Optional.ofNullable((T) jobResults.get(element));
    }

    private boolean wasAnyResultWithStatus(GeneralImportStatus status) {
        return jobResults.values()
                .stream()
                .anyMatch(x -> x.getJobStatus() == status);
    }

    public boolean isAllowedToBeProcessedFurther() {
        return importStatus == OK || importStatus == SKIP;
    }

    public SnapshotImportResult withErrorMessage(String errorMessage) {
        // Sets ERROR directly through the setter, so the merge rules of addResult are not applied.
        this.setImportStatus(ERROR);
        this.message = errorMessage;
        return this;
    }

    /**
     * Leaves out wasAutocommitEnabled.
     */
    @Override
    public String toString() {
        return "SnapshotImportResult{jobResults=" + jobResults
                + ", importStatus=" + importStatus
                + ", message='" + message + '\''
                + '}';
    }
}
