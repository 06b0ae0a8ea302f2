/*
 * Declares the region import operations used by snapshot profile import: importing a whole region,
 * one region version with an active flag, or version schedules. It also covers setting a region's
 * active version, resetting its system version and deleting it. Regions are addressed by
 * RegionIdentifier, and importRegion has an overload that takes the profile code and region code
 * directly.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.util.List;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public interface RegionImportService {



    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active);

    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> scheduleModels, boolean findScheduleById);

    RegionImportResult importRegion(String profileCode, String regionCode);

    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    void setActiveVersionForRegion(RegionIdentifier regionIdentifier);

    void updateSystemVersionForRegion(RegionIdentifier regionIdentifier);

    void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier);



}
