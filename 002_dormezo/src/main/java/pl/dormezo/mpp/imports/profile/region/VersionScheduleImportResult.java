/*
 * Holds the outcome of importing one region version schedule: an ImportResult status plus the
 * region identifier, an optional version string and a message. Profile and region codes are read
 * through the region identifier. getInvalidCounter turns the status into a count that can be
 * summed over many results.
 */
package pl.dormezo.mpp.imports.profile.region;

import lombok.Data;
import lombok.EqualsAndHashCode;
import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@Data
@EqualsAndHashCode(callSuper = false)
public class VersionScheduleImportResult extends ImportResult {

    private RegionIdentifier regionIdentifier;
    private String version;

    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
        super(importStatus);
        this.regionIdentifier = regionIdentifier;
        setMessage(message);
    }

    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier) {
        this(importStatus, regionVersionIdentifier, null);
    }

    /**
     * Delegates to the region constructor for status, region and message, then takes the version
     * string from the same identifier.
     */
    public VersionScheduleImportResult(GeneralImportStatus importStatus, RegionVersionIdentifier regionVersionIdentifier, String message) {
        this(importStatus, regionVersionIdentifier.getRegionIdentifier(), message);
        version = regionVersionIdentifier.getVersion();
        setMessage(message);
    }

    /**
     * regionIdentifier can be null through the first constructor, and then this call throws
     * NullPointerException.
     */
    public String getProfileCode() {
        return regionIdentifier.getProfileCode();
    }

    public String getRegionCode() {
        return regionIdentifier.getRegionCode();
    }

    boolean isNotOk() {
        return importStatus != GeneralImportStatus.OK;
    }

    /**
     * Gives 1 for any status other than OK and SKIP, else 0, so SKIP results are not counted as
     * invalid even though isNotOk is true for them.
     */
    public int getInvalidCounter() {
        return importStatus != GeneralImportStatus.OK && importStatus != GeneralImportStatus.SKIP ? 1 : 0;
    }
}
