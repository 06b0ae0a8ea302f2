/*
 * Collects tag import results keyed by their category code, so at most one result per code is kept
 * and exposed for the job status. Each added result also adds its own import count, plus one
 * invalid count unless its status is OK or SKIP. Skipped and deleted counts are not tracked.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.category.CategoryImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Class represents result of whole job that was done for tags
 */
public class TagJobResult extends ImportJobResult<CategoryImportResult> {
	/**
	 * A later result for an existing code replaces the earlier one, and getResults returns the
	 * map's live values view.
	 */
	private Map<String, CategoryImportResult> tagCodeToResultMapping = new HashMap<String, CategoryImportResult>();
	private int invalidCounter;

	/**
	 * Constructor
	 */
	public TagJobResult() {
		super(SnapshotElement.TAG);
	}

	public TagJobResult(final GeneralImportStatus jobStatus) {
		super(SnapshotElement.TAG, jobStatus, null);
	}

	/**
	 * Add import results to inner collection
	 *
	 * @param importResult import result of item
	 */
	@Override
	public void addImportResult(final CategoryImportResult importResult) {
		// The code is read first, so a null result throws before any counter changes.
		saveResult(importResult);
		// Counters still update when a code repeats. For example, results ERROR then OK for the
		// same code leave only the OK result in getResults, yet invalidCounter is 1 and both
		// import counts are summed.
		importCounter += importResult.getImportCounter();
		final GeneralImportStatus status = importResult.getImportStatus();
		// Any status other than OK and SKIP, such as ERROR or WARNING, counts as invalid.
		if (status != GeneralImportStatus.OK && status != GeneralImportStatus.SKIP) {
			invalidCounter++;
		}
	}

	private void saveResult(final CategoryImportResult importResult) {
		tagCodeToResultMapping.put(importResult.getCategoryCode(), importResult);
	}

	/**
	 * Gets import results of all job's elements
	 *
	 * @return list of results
	 */
	@Override
	public Collection<CategoryImportResult> getResults() {
		return tagCodeToResultMapping.values();
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.empty();
	}

	@Override
	public OptionalInt getDeletedCounter() {
		return OptionalInt.empty();
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TagJobResult)) {
			return false;
		}
		final TagJobResult other = (TagJobResult) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		final Object thisMapping = tagCodeToResultMapping;
		// Maps compare by their key and value entries, regardless of insertion order.
		final Object otherMapping = other.tagCodeToResultMapping;
		if (thisMapping == null ? otherMapping != null : !thisMapping.equals(otherMapping)) {
			return false;
		}
		if (getInvalidCounter() != other.getInvalidCounter()) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof TagJobResult;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = super.hashCode();
		final Object mappingValue = tagCodeToResultMapping;
		result = result * PRIME + (mappingValue == null ? 43 : mappingValue.hashCode());
		result = result * PRIME + getInvalidCounter();
		return result;
	}

	@Override
	public String toString() {
		return "TagJobResult(super=" + super.toString() + ", tagCodeToResultMapping=" + tagCodeToResultMapping
				+ ", invalidCounter=" + getInvalidCounter() + ")";
	}

	/**
	 * Written out explicitly because this class has no generated getters.
	 */
	@Override
	public int getInvalidCounter() {
		return invalidCounter;
	}
}
