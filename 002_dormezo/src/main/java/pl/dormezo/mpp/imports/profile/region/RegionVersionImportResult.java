/*
 * Describes the outcome of one region version import: its status, its region identifier and its
 * version number. It also gives per-result counters that the region result sums.
 */
package pl.dormezo.mpp.imports.profile.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

/**
 * Result of importing one region version. The version is null when the failure happened before a
 * version could be named.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RegionVersionImportResult extends ImportResult {

    private final RegionIdentifier regionIdentifier;
    private String version;

    /**
     * This constructor leaves version null; the other two fill it from the version identifier.
     */
    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.regionIdentifier = regionIdentifier;
        setMessage(message);
    }

    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier versionIdentifier) {
        this(importStatus, versionIdentifier, null);
    }

    public RegionVersionImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier versionIdentifier, String message) {
        this(importStatus, versionIdentifier.getRegionIdentifier(), message);
        this.version = versionIdentifier.getVersion();
    }

    public String getProfileCode() {
        return regionIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return regionIdentifier.getRegionCode();
    }

    public boolean isOk() {
        return importStatus == GeneralImportStatus.OK;
    }

    /**
     * WARNING counts together with ERROR here, for example the facade's result for a version that
     * is scheduled.
     */
    public boolean isErrorOrWarning() {
        return importStatus == GeneralImportStatus.ERROR || importStatus == GeneralImportStatus.WARNING;
    }

    /**
     * 1 for any status other than OK or SKIP, so summing over results counts the failed versions.
     */
    public int getInvalidCounter() {
        return importStatus != GeneralImportStatus.OK && importStatus != GeneralImportStatus.SKIP ? 1 : 0;
    }

    /**
     * With statuses OK, WARNING and SKIP, the invalid counters sum to 1 and the skipped counters
     * sum to 1; OK counts in neither.
     */
    public int getSkippedCounter() {
        return importStatus == GeneralImportStatus.SKIP ? 1 : 0;
    }
}
