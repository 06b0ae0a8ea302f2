/*
 * Implements the snapshot profile import API by delegation, with debug logging on most calls.
 * Profile imports go to ProfileImportFacade, context data at a path goes to a ContextImporter, and
 * every region operation goes to RegionImportService. Schedule import is the only region method
 * that transforms its input, converting snapshot RegionScheduleModel objects into
 * RegionVersionScheduleDto before forwarding. The fields are set only in the constructor, so the
 * service keeps no per-import state between calls.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportFacade;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.converter.RegionScheduleModelConverter;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;

@Service
public class SnapshotImportProfileServiceImpl implements SnapshotImportProfileService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportProfileServiceImpl.class);

    private ProfileImportFacade profileImportFacade;

    private RegionImportService regionImportService;

    /**
     * Created in the constructor rather than injected, so it always works with the sandbox
     * importer bean and a FileSystemSnapshotHelper.
     */
    private ContextImporter contextImporter;

    /**
     * Built locally with its no-argument constructor, so each instance of this service owns its
     * own converter.
     */
    private RegionScheduleModelConverter scheduleConverter;

    @Autowired
    SnapshotImportProfileServiceImpl(ProfileImportFacade profileImportFacade,
                                     RegionImportService regionImportService,
                                     SandboxImporter sandboxImporter) {
        this.profileImportFacade = profileImportFacade;
        this.regionImportService = regionImportService;
        // A fresh FileSystemSnapshotHelper, used here only by the ContextImporter built on the
        // next line.
        SnapshotFileHelper snapshotFileHelper = new FileSystemSnapshotHelper();
        this.contextImporter = new ContextImporter(sandboxImporter, snapshotFileHelper);
        this.scheduleConverter = new RegionScheduleModelConverter();
    }



    @Override
    public ContextImportResult importContext(Path contextPath, String profileCode) {
        // ContextImporter.save does the work; the result is logged at debug level and returned
        // unchanged.
        ContextImportResult contextImportResult = contextImporter.save(contextPath, profileCode);
        log.debug("Context import result:{}", contextImportResult);
        return contextImportResult;
    }

    @Override
    public ProfileImportResult importProfile(String profileCode, ElementConfiguration profileConfiguration) {
        log.debug("adding profile:{}", profileCode);
        // Only a boolean is taken from the configuration: FilterUtils.isOverrideImport reduces
        // profileConfiguration to the override flag, and the facade sees nothing else of it.
        return profileImportFacade.importProfile(profileCode, FilterUtils.isOverrideImport(profileConfiguration));
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active) {
        // Forwarded without logging; VersionDetailsStep logs around this call and always passes
        // active as false.
        return regionImportService.importRegionVersion(regionVersionIdentifier, active);
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionScheduleModel> schedules, boolean findScheduleById) {
        // Conversion happens before delegation, so RegionImportService and the facade behind it
        // see only API DTOs.
        List<RegionVersionScheduleDto> scheduleDtos = scheduleConverter.toDto(schedules);
        return regionImportService.importSchedule(regionIdentifier, scheduleDtos, findScheduleById);
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        log.debug("importing region:{}", regionIdentifier);
        return regionImportService.importRegion(regionIdentifier);
    }

    @Override
    public void setActiveVersionForRegion(RegionIdentifier regionIdentifier) {
        log.debug("set active version for region:{}", regionIdentifier);
        regionImportService.setActiveVersionForRegion(regionIdentifier);
    }

    @Override
    public void updateSystemVersionForRegion(RegionIdentifier regionIdentifier) {
        log.debug("update system version for region:{}", regionIdentifier);
        regionImportService.updateSystemVersionForRegion(regionIdentifier);
    }

    @Override
    public void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier) {
        log.debug("delete region :{} from system", regionIdentifier);
        regionImportService.deleteRegionByCodeAndProfileCode(regionIdentifier);

    }
}
