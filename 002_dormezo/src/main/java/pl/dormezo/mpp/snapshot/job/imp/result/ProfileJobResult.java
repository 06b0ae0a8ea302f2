/*
 * Aggregates profile import results for a job whose counters come from the profile results
 * themselves rather than from classifying each result. Each added profile result carries its own
 * import, invalid and skipped counts, and these are summed here; deletions are not tracked. For
 * the overall status, the nested context, region, region version and version schedule results are
 * flattened alongside the profile results, so their statuses also feed the job status.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.Getter;
import pl.dormezo.collection.CollectionTools;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Class represents result of whole job that was made for profiles.
 */
@Getter
public class ProfileJobResult extends ImportJobResult<ProfileImportResult> {
	private Collection<ProfileImportResult> results = new ArrayList<ProfileImportResult>();
	private int invalidCounter;
	private int skippedCounter;

	public ProfileJobResult() {
		// Passes a null status so that calculateOverallJobStatus later derives it from the
		// results.
		this(null);
	}

	public ProfileJobResult(final GeneralImportStatus status) {
		this(SnapshotElement.PROFILE, status, null);
	}

	/**
	 * The caller chooses the element, so this class can report an element other than PROFILE.
	 */
	public ProfileJobResult(final SnapshotElement element, final GeneralImportStatus jobStatus, final String message) {
		super(element, jobStatus, message);
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.of(skippedCounter);
	}

	@Override
	public OptionalInt getDeletedCounter() {
		// Always empty, because removals are not counted for profiles.
		return OptionalInt.empty();
	}

	@Override
	public void addImportResult(final ProfileImportResult importResult) {
		if (importResult != null) {
			results.add(importResult);
			// The counters are sums. For example, two profile results with import counts 3 and 2
			// and invalid counts 1 and 0 give importCounter 5 and invalidCounter 1.
			importCounter += importResult.getImportCounter();
			invalidCounter += importResult.getInvalidCounter();
			skippedCounter += importResult.getSkippedCounter();
		}
	}

	@Override
	protected Collection<ImportResult> getResultsForStatusCalculation() {
		// Builds a new list, so adding the nested results never changes the stored profile
		// results.
		final Collection<ImportResult> resultsForStatus = new ArrayList<ImportResult>(results);
		results.forEach(profileResult -> {
			CollectionTools.addIfNotNull(resultsForStatus, profileResult.getContextImportResult());
			final Collection<RegionImportResult> regionResults = profileResult.getRegionImportResults();
			// A null region list skips the whole region branch for that profile. Otherwise each
			// region and its version and schedule results are added, so a profile with two regions
			// contributes itself, its context, both regions and their nested results.
			if(regionResults != null) {
				resultsForStatus.addAll(regionResults);
				regionResults.forEach(regionResult -> {
					CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getRegionVersionImportResults());
					CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getVersionScheduleImportResults());
				});
			}
		});
		return resultsForStatus;
	}

	@Override
	public String toString() {
		// Leaves out the deleted counter, which is always empty for this class.
		return "ProfileJobResult(super=" + super.toString() + ", results=" + getResults() + ", invalidCounter="
				+ getInvalidCounter() + ", skippedCounter=" + getSkippedCounter() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ProfileJobResult)) {
			return false;
		}
		final ProfileJobResult other = (ProfileJobResult) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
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
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof ProfileJobResult;
	}

	@Override
	public int hashCode() {
		// The deleted counter is left out of hashing, as it is in equals, because it is always
		// empty here.
		final int PRIME = 59;
		int result = super.hashCode();
		final Object resultsValue = getResults();
		result = result * PRIME + (resultsValue == null ? 43 : resultsValue.hashCode());
		result = result * PRIME + getInvalidCounter();
		final Object skippedValue = getSkippedCounter();
		result = result * PRIME + (skippedValue == null ? 43 : skippedValue.hashCode());
		return result;
	}
}
