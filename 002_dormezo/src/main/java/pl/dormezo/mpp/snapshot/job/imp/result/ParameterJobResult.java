/*
 * Gathers parameter import results for the PARAM snapshot element and keeps invalid, skipped,
 * deleted and import tallies as each one is added. Results enter only through addImportResult,
 * which stores the result and updates the counters in one step. getResults exposes the same stored
 * list to the inherited status calculation. Equality and hashing cover the stored results and all
 * three counters, on top of the inherited fields.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.Getter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Class represents result of whole job that was done for parameters.
 */
@Getter
public class ParameterJobResult extends ImportJobResult<ParameterImportResult> {
	/**
	 * The generated getter also exposes this as getParameterImportResults, and both accessors
	 * return this same list.
	 */
	private Collection<ParameterImportResult> parameterImportResults = new ArrayList<ParameterImportResult>();
	private int invalidCounter;
	private int skippedCounter;
	private int deletedCounter;

	/**
	 * Constructor
	 */
	public ParameterJobResult() {
		// The status stays null here so that it can be derived later from the added results.
		super(SnapshotElement.PARAM);
	}

	public ParameterJobResult(final GeneralImportStatus jobStatus) {
		this(jobStatus, null);
	}

	public ParameterJobResult(final GeneralImportStatus jobStatus, final String message) {
		super(SnapshotElement.PARAM, jobStatus, message);
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.of(skippedCounter);
	}

	/**
	 * Add import results to inner collection
	 *
	 * @param importResult import result of item
	 */
	@Override
	public void addImportResult(final ParameterImportResult importResult) {
		// A null result is ignored entirely, so it is not stored and does not touch any counter.
		if (importResult != null) {
			final GeneralImportStatus importStatus = importResult.getImportStatus();
			parameterImportResults.add(importResult);
			// ERROR and WARNING both count as invalid, while OK adds to neither of these two
			// tallies.
			if (GeneralImportStatus.ERROR == importStatus || GeneralImportStatus.WARNING == importStatus) {
				invalidCounter++;
			} else if (GeneralImportStatus.SKIP == importStatus) {
				skippedCounter++;
			}
			// Only a successful removal counts as deleted, and every other result raises
			// importCounter. For example, an OK update, an OK removal and an ERROR removal give
			// importCounter 2, deletedCounter 1 and invalidCounter 1.
			if (ImportResult.ImportAction.REMOVAL == importResult.getAction() && GeneralImportStatus.OK == importStatus) {
				deletedCounter++;
			} else {
				importCounter++;
			}
		}
	}

	/**
	 * Gets import results of all job's elements
	 *
	 * @return list of results
	 */
	@Override
	public Collection<ParameterImportResult> getResults() {
		return parameterImportResults;
	}

	@Override
	public OptionalInt getDeletedCounter() {
		return OptionalInt.of(deletedCounter);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ParameterJobResult)) {
			return false;
		}
		final ParameterJobResult other = (ParameterJobResult) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		// Lists are compared in order, so the same results added in a different order make the
		// objects unequal.
		final Object thisResults = getParameterImportResults();
		final Object otherResults = other.getParameterImportResults();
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
		return other instanceof ParameterJobResult;
	}

	@Override
	public int hashCode() {
		// Uses the same 59 and 43 mixing as the other job results, over the fields that equals
		// compares.
		final int PRIME = 59;
		int result = super.hashCode();
		final Object resultsValue = getParameterImportResults();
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
		return "ParameterJobResult(super=" + super.toString() + ", parameterImportResults="
				+ getParameterImportResults() + ", invalidCounter=" + getInvalidCounter() + ", skippedCounter="
				+ getSkippedCounter() + ", deletedCounter=" + getDeletedCounter() + ")";
	}

}
