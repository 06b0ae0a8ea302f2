/*
 * Defines the common shape of a per-element import job result: the snapshot element, an overall
 * job status, a message and an import count. Subclasses own the stored results and their other
 * counters, and fill them through addImportResult. calculateOverallJobStatus then folds the status
 * of every result from getResultsForStatusCalculation into one job status, with the worst status
 * winning. A status given to a constructor or set by setError is kept by
 * calculateOverallJobStatus, but recalculateOverallJobStatus can still combine it with the result
 * statuses.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.Collection;
import java.util.Collections;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.compare.Comparer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

/**
 * Class represents results after import job with related type.
 *
 * @param <T> type of related result
 */
@Getter
@EqualsAndHashCode
@ToString
public abstract class ImportJobResult<T extends ImportResult> {
	/**
	 * Ranks statuses in the listed order. Recalculation keeps the min of the current and the next
	 * status, and the loop stops at ERROR, which is listed first.
	 */
	private static final Comparer<GeneralImportStatus> statusComparerFromWorstToBest = new Comparer<GeneralImportStatus>(
			GeneralImportStatus.ERROR, GeneralImportStatus.WARNING, GeneralImportStatus.OK, GeneralImportStatus.SKIP);
	private final SnapshotElement element;
	/**
	 * Status of job
	 */
	protected GeneralImportStatus jobStatus;
	/**
	 * Information about job
	 */
	protected String message;
	/**
	 * Number of made import
	 */
	protected int importCounter = 0;

	/**
	 * Constructor
	 */
	public ImportJobResult(final SnapshotElement element) {
		super();
		this.element = element;
	}


	public ImportJobResult(final SnapshotElement element, final GeneralImportStatus jobStatus, final String message) {
		this.element = element;
		this.message = message;
		this.jobStatus = jobStatus;
	}

	/**
	 * Gets import results of all job entries
	 *
	 * @return list of results
	 */
	public abstract Collection<T> getResults();

	/**
	 * Gets the number of not valid results
	 *
	 * @return number of not valid results
	 */
	public abstract int getInvalidCounter();

	/**
	 * Gets the number deleted elements
	 * @return number deleted elements
	 */
	public abstract OptionalInt getDeletedCounter();

	/**
	 * Gets the number of skipped elements, if it is counted for this job
	 *
	 * @return the number of skipped elements or empty
	 */
	public abstract OptionalInt getSkippedCounter();

	/**
	 * Adds import result
	 *
	 * @param importResult import result
	 */
	public abstract void addImportResult(T importResult);

	/**
	 * Adds multiple import results
	 *
	 * @param importResults import results to add
	 */
	public void addImportResults(final Collection<T> importResults) {
		// Each item goes through the subclass addImportResult, so that method's null handling and
		// counting apply per item; a null collection throws.
		for (final T importResult : importResults) {
			addImportResult(importResult);
		}
	}

	/**
	 * Gets unpublished changes of the job; none by default.
	 *
	 * @return list of retrieved unpublished changes
	 */
	public Collection<UnpublishedChange> getUnpublishedChanges() {
		return Collections.emptyList();
	}

	/**
	 * Calculates overall job status. If status is already set it does nothing
	 */
	public final void calculateOverallJobStatus() {
		// Seeding with SKIP, the last in the ranking, means a job with no results ends as SKIP.
		// For example, results OK then WARNING move the status from SKIP to OK to WARNING.
		if (jobStatus == null) {
			jobStatus = GeneralImportStatus.SKIP;
			recalculateOverallJobStatus();
		}
	}

	/**
	 * Recalculates overall job status regarding of already set status
	 */
	public final void recalculateOverallJobStatus() {
		// Starts from the current jobStatus, so a status that is already set is combined with the
		// result statuses rather than replaced by them.
		for (final ImportResult result : getResultsForStatusCalculation()) {
			jobStatus = statusComparerFromWorstToBest.min(jobStatus, result.getImportStatus());
			if (jobStatus == GeneralImportStatus.ERROR) break; //error dominate all others - skip loop and return ERROR
		}
	}

	/**
	 * Widens the element type for the loop above; subclasses can override it to add results beyond
	 * getResults.
	 */
	@SuppressWarnings("unchecked")
	protected Collection<ImportResult> getResultsForStatusCalculation() {
		return (Collection<ImportResult>) getResults();
	}

	/**
	 * Set error status to job and set specified message.
	 *
	 * @param message important message
	 */
	public void setError(final String message) {
		// Overwrites any earlier status and message. A later calculateOverallJobStatus keeps this
		// ERROR because the status is no longer null.
		jobStatus = GeneralImportStatus.ERROR;
		this.message = message;
	}

	/**
	 * Returns element of job
	 *
	 * @return element of job
	 */
	public SnapshotElement getElement() {
		return element;
	}

	/**
	 * Returns status of job
	 *
	 * @return status of job
	 */
	public GeneralImportStatus getJobStatus() {
		return jobStatus;
	}

	/**
	 * Gets message
	 *
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns number of made import
	 *
	 * @return number of made import
	 */
	public int getImportCounter() {
		return importCounter;
	}
}
