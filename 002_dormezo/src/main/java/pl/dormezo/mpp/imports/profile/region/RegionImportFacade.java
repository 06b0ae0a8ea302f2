/*
 * Declares imports at three levels within a region: the whole region by identifier, a single
 * region version, and version schedules, either one at a time or as a list. Most operations come
 * in pairs, and the pair with an extra boolean lets the caller say whether an existing entry may
 * be overwritten.
 */
package pl.dormezo.mpp.imports.profile.region;

import java.util.List;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public interface RegionImportFacade {
    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier versionIdentifier);

    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier versionIdentifier, boolean overrideIfExists);

    VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule);

    VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule, boolean overrideIfExists);

    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedules);

    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedules, boolean overrideIfExists);
}
