/*
 * Declares the snapshot-side import API for one profile: restoring its context from a path,
 * importing the profile under an element configuration, and the region operations. Its schedule
 * import takes snapshot RegionScheduleModel objects rather than API DTOs. VersionDetailsStep, for
 * instance, imports versions inactive and only then calls setActiveVersionForRegion.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.nio.file.Path;
import java.util.List;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;

public interface SnapshotImportProfileService {

    ContextImportResult importContext(Path contextPath, String profileCode);


    ProfileImportResult importProfile(String profileCode, ElementConfiguration profileConfiguration);

    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier version, boolean active);

    /**
     * findScheduleById is handed on unchanged to the region import below.
     */
    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionScheduleModel> schedules, boolean findScheduleById);

    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    void setActiveVersionForRegion(RegionIdentifier regionIdentifier);

    void updateSystemVersionForRegion(RegionIdentifier regionIdentifier);

    void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier);


}
