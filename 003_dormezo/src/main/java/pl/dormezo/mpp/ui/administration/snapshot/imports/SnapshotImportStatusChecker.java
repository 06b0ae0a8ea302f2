/*
 * Decides whether an import result, or any result nested under it, failed: a result counts as
 * invalid when its status is anything but GeneralImportStatus.OK. Profile results also check their
 * context result and every region result; region results also check every version result and every
 * schedule result. A null result or a null nested collection counts as valid.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;

public class SnapshotImportStatusChecker {


    /**
     * Because T is bounded only by ImportResult, this call resolves to the ImportResult overload,
     * which then dispatches on the runtime class.
     */
    public <T extends ImportResult> boolean isNonNullInvalidImportResult(T importResult) {
        return importResult != null && isInvalidImportResult(importResult);
    }

    public boolean isInvalidImportResult(@NotNull ProfileImportResult profileImportResult) {

        if (isInvalidImportStatus(profileImportResult.getImportStatus())) {
            return true;
        }

        if (isNonNullInvalidImportResult(profileImportResult.getContextImportResult())) {
            return true;
        }

        Collection<RegionImportResult> regionImportResults = profileImportResult.getRegionImportResults();
        return regionImportResults != null && containsInvalidResult(regionImportResults);
    }

    public boolean isInvalidImportResult(@NotNull RegionImportResult regionImportResult) {

        if (isInvalidImportStatus(regionImportResult.getImportStatus())) {
            return true;
        }

        Collection<RegionVersionImportResult> versionResults = regionImportResult.getRegionVersionImportResults();
        if (versionResults != null && containsInvalidResult(versionResults)) {
            return true;
        }

        Collection<VersionScheduleImportResult> scheduleResults = regionImportResult.getVersionScheduleImportResults();
        return scheduleResults != null && containsInvalidResult(scheduleResults);
    }

    public boolean isInvalidImportResult(@NotNull ImportResult importResult) {

        Class<? extends ImportResult> resultClass = importResult.getClass();

        // Exact class comparison, so a subclass of ProfileImportResult or RegionImportResult falls
        // through to the status-only check.
        if (resultClass == ProfileImportResult.class) {
            return isInvalidImportResult((ProfileImportResult) importResult);
        } else if (resultClass == RegionImportResult.class) {
            return isInvalidImportResult((RegionImportResult) importResult);
        } else {
            return isInvalidImportStatus(importResult.getImportStatus());
        }
    }

    public boolean isInvalidImportStatus(GeneralImportStatus status) {
        // A null status counts as invalid, since OK.equals(null) is false.
        return !GeneralImportStatus.OK.equals(status);
    }

    private <T extends ImportResult> boolean containsInvalidResult(@NotNull Collection<T> results) {
        // anyMatch returns false for an empty collection and skips null elements through the
        // non-null wrapper.
        return results.stream().anyMatch(this::isNonNullInvalidImportResult);
    }

}
