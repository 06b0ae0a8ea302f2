/*
 * Collects the per-function import results of one job for the FUNCTION snapshot element and keeps
 * running tallies as each result is added. addImportResult is the only place that stores a result
 * and also updates the invalid, skipped, deleted and inherited import counters. The counters match
 * the stored list only while results enter through that method. The inherited status calculation
 * later reads the same list through getResults, and getFunctionCodes builds the distinct codes
 * from it.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Class represents result of whole job that was done for function.
 */
@Getter
public class FunctionJobResult extends ImportJobResult<FunctionImportResult> {
	/**
	 * getResults and getImportResults both return this same list instance, so anything added to it
	 * directly is not reflected in the counters.
	 */
	private Collection<FunctionImportResult> results = new ArrayList<FunctionImportResult>();
	private int invalidCounter;
	private int skippedCounter;
	private int deletedCounter;
	/**
	 * Constructor
	 */
	public FunctionJobResult() {
		// No status is set here; it stays null so that calculateOverallJobStatus will later derive
		// it from the added results.
		super(SnapshotElement.FUNCTION);
	}
	public FunctionJobResult(final GeneralImportStatus jobStatus) {
		this(jobStatus, null);
	}
	public FunctionJobResult(final GeneralImportStatus jobStatus, final String message) {
		super(SnapshotElement.FUNCTION, jobStatus, message);
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.of(skippedCounter);
	}

	@Override
	public OptionalInt getDeletedCounter() {
		return OptionalInt.of(deletedCounter);
	}

	/**
	 * Add import results to inner collection
	 * @param importResult import result of item
	 */
	@Override
	public void addImportResult(final FunctionImportResult importResult) {
		// The status is read before the add, so a null result throws here and nothing is stored or
		// counted.
		final GeneralImportStatus importStatus = importResult.getImportStatus();
		results.add(importResult);
		// Status and action are classified separately. A REMOVAL with status ERROR raises
		// invalidCounter and importCounter, a REMOVAL with OK raises only deletedCounter, and a
		// SKIP result raises skippedCounter and also importCounter.
		if (GeneralImportStatus.ERROR == importStatus || GeneralImportStatus.WARNING == importStatus) {
			invalidCounter++;
		} else if (GeneralImportStatus.SKIP == importStatus) {
			skippedCounter++;
		}
		if (ImportResult.ImportAction.REMOVAL == importResult.getAction() && GeneralImportStatus.OK == importStatus) {
			deletedCounter++;
		} else {
			importCounter++;
		}
	}

	/**
	 * Duplicate function codes collapse into one entry, and the set is rebuilt on every call.
	 */
	public Set<String> getFunctionCodes() {
		return results.stream()
				.map(FunctionImportResult::getFunctionCode)
				.collect(Collectors.toSet());
	}

	public Collection<FunctionImportResult> getImportResults() {
		return results;
	}

	/**
	 * Gets import results of all job's elements
	 * @return list of results
	 */
	@Override
	public Collection<FunctionImportResult> getResults() {
		return results;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof FunctionJobResult)) {
			return false;
		}
		final FunctionJobResult other = (FunctionJobResult) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		// Two objects are equal only when their lists hold equal entries in the same order and
		// their counters and inherited fields match.
		final Object thisResults = getResults();
		final Object otherResults = other.getResults();
		if (thisResults == null ? otherResults != null : !thisResults.equals(otherResults)) {
			return false;
		}
		if (getInvalidCounter() != other.getInvalidCounter()) {
			return false;
		}
		final Object thisSkippedCounter = getSkippedCounter();
		final Object otherSkippedCounter = other.getSkippedCounter();
		if (thisSkippedCounter == null ? otherSkippedCounter != null : !thisSkippedCounter.equals(otherSkippedCounter)) {
			return false;
		}
		final Object thisDeletedCounter = getDeletedCounter();
		final Object otherDeletedCounter = other.getDeletedCounter();
		if (thisDeletedCounter == null ? otherDeletedCounter != null : !thisDeletedCounter.equals(otherDeletedCounter)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof FunctionJobResult;
	}

	@Override
	public int hashCode() {
		// Mixes the inherited hash with each field that equals compares, using multiplier 59 and
		// 43 for a null value.
		final int PRIME = 59;
		int result = super.hashCode();
		final Object resultsValue = getResults();
		result = result * PRIME + (resultsValue == null ? 43 : resultsValue.hashCode());
		result = result * PRIME + getInvalidCounter();
		final Object skippedValue = getSkippedCounter();
		result = result * PRIME + (skippedValue == null ? 43 : skippedValue.hashCode());
		final Object deletedValue = getDeletedCounter();
		result = result * PRIME + (deletedValue == null ? 43 : deletedValue.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "FunctionJobResult(super=" + super.toString() + ", results=" + getResults() + ", invalidCounter="
				+ getInvalidCounter() + ", skippedCounter=" + getSkippedCounter() + ", deletedCounter="
				+ getDeletedCounter() + ")";
	}
}
