/*
 * Collects the result of one region import together with the results of its versions and
 * schedules, keeping running counters. The constructor counts the region's own status. The add
 * methods append results and fold in their counts as they arrive. Neither the lists nor the
 * counters are ever reset.
 */
package pl.dormezo.mpp.imports.profile.region;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

/**
 * Result of importing one region together with the results of its versions and schedule. The
 * counters sum the region's own status and every attached version and schedule result, so
 * attaching the same results twice counts them twice.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RegionImportResult extends ImportResult {

    private final RegionIdentifier regionIdentifier;
    /**
     * The getters return these lists themselves, so results appended to them directly bypass the
     * counters.
     */
    private final Collection<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>();
    private final Collection<VersionScheduleImportResult> versionScheduleImportResults = new ArrayList<>();
    private int invalidCounter;
    private int skippedCounter;

    public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier) {
        this(importStatus, regionIdentifier, null);
    }

    public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.regionIdentifier = regionIdentifier;
        setMessage(message);
        // The region's own status counts once: SKIP as skipped, anything but OK or SKIP as invalid.
        if (importStatus == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (importStatus != GeneralImportStatus.OK) {
            invalidCounter++;
        }
    }

    /**
     * A null collection is ignored.
     */
    public void addRegionVersionImportResults(Collection<RegionVersionImportResult> results) {
        if (results != null) {
            for (RegionVersionImportResult result : results) {
                regionVersionImportResults.add(result);
                // Example: a region with status SKIP plus versions OK, ERROR and SKIP ends with
                // skippedCounter 2 and invalidCounter 1.
                importCounter += result.getImportCounter();
                invalidCounter += result.getInvalidCounter();
                skippedCounter += result.getSkippedCounter();
            }
        }
    }

    /**
     * A null collection is ignored.
     */
    public void addVersionScheduleImportResults(Collection<VersionScheduleImportResult> results) {
        if (results != null) {
            for (VersionScheduleImportResult result : results) {
                versionScheduleImportResults.add(result);
                // Import and invalid counts come from each schedule result's own counters.
                importCounter += result.getImportCounter();
                invalidCounter += result.getInvalidCounter();
                // For schedules, skips are counted from the status, one per skipped schedule, not
                // from a counter of the result.
                if (result.getImportStatus() == GeneralImportStatus.SKIP) {
                    skippedCounter++;
                }
            }
        }
    }

    public String getProfileCode() {
        return regionIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return regionIdentifier.getRegionCode();
    }
}
