/*
 * Imports regions, versions and schedules one element at a time through RegionService and
 * RegionDao, turning every outcome into a result object. Runtime exceptions are logged and
 * reported as ERROR. A version import requires its region to exist, so regions must be imported
 * first. A schedule is validated before it is saved. The list overloads run the single-schedule
 * import for each element and return the results in the same order.
 */
package pl.dormezo.mpp.imports.profile.region;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Imports regions, their versions and version schedules (snapshot and superpack imports) through
 * the region service; each import gives a result instead of throwing: OK, SKIP when the element
 * exists and may not be overwritten, ERROR with the reason.
 */
@Service
public class RegionImportFacadeImpl implements RegionImportFacade {

    private static final Logger log = LoggerFactory.getLogger(RegionImportFacadeImpl.class);

    /**
     * Both collaborators are injected into fields by Spring and must be present before any import
     * runs.
     */
    @Autowired
    private RegionService regionService;

    @Autowired
    private RegionDao regionDao;

    /**
     * An existing region is skipped.
     */
    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        try {
            // The lookup uses both region code and profile code, so the same region code in
            // another profile does not cause a skip.
            if (findRegion(regionIdentifier) != null) {
                return new RegionImportResult(GeneralImportStatus.SKIP, regionIdentifier,
                        Messages.message("superpack.createRegion.regionExists", regionIdentifier.getRegionCode()));
            }
            // A new region is created with a null id, its code and its profile code.
            RegionDto region = new RegionDto(null, regionIdentifier.getRegionCode());
            region.setProfileCode(regionIdentifier.getProfileCode());
            regionService.importRegion(region, false);
            return new RegionImportResult(GeneralImportStatus.OK, regionIdentifier);
        } catch (RuntimeException e) {
            log.error("importing region {} failed", regionIdentifier, e);
            return new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier versionIdentifier) {
        // By default an existing version is not overridden and ends as SKIP.
        return importRegionVersion(versionIdentifier, false);
    }

    /**
     * A version that exists is skipped unless overrideIfExists; the region must exist.
     */
    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier versionIdentifier, boolean overrideIfExists) {
        RegionIdentifier regionIdentifier = versionIdentifier.getRegionIdentifier();
        try {
            Region region = findRegion(regionIdentifier);
            if (region == null) {
                // This message is built here, not taken from Messages.
                return new RegionVersionImportResult(GeneralImportStatus.ERROR, versionIdentifier,
                        "region " + regionIdentifier.getRegionCode() + " does not exist in profile " + regionIdentifier.getProfileCode());
            }
            RegionVersionDto existing = regionService.findVersionBy(region.getId(), versionIdentifier.getVersion());
            if (existing != null && !overrideIfExists) {
                return new RegionVersionImportResult(GeneralImportStatus.SKIP, versionIdentifier,
                        Messages.message("superpack.createVersion.dstVersionExists", versionIdentifier.getVersion()));
            }
            // When overriding, the stored DTO is reused, so every field except region id and
            // number keeps its stored value.
            RegionVersionDto version = existing != null ? existing : new RegionVersionDto();
            version.setRegionId(region.getId());
            version.setNumber(versionIdentifier.getVersion());
            Integer id = regionService.importRegionVersion(version, overrideIfExists);
            // A null id from the service is reported as a WARNING saying the version is scheduled,
            // not as an ERROR.
            if (id == null) {
                return new RegionVersionImportResult(GeneralImportStatus.WARNING, versionIdentifier,
                        "version " + versionIdentifier.getVersion() + " is scheduled");
            }
            return new RegionVersionImportResult(GeneralImportStatus.OK, versionIdentifier);
        } catch (RuntimeException e) {
            log.error("importing region version {} failed", versionIdentifier, e);
            return new RegionVersionImportResult(GeneralImportStatus.ERROR, versionIdentifier, e.getMessage());
        }
    }

    @Override
    public VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule) {
        // The schedule itself chooses overriding: one carrying a region version id is saved with
        // override true, one without it with false.
        return importSchedule(regionIdentifier, schedule, schedule.getRegionVersionId() != null);
    }

    /**
     * @param overrideIfExists true: the schedule's version is the one its version id names; false:
     *                         the version of the schedule's number in the region
     */
    @Override
    public VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule,
                                                     boolean overrideIfExists) {
        // Built from the schedule number, so every result, ERROR included, names the version.
        RegionVersionIdentifier versionIdentifier = new RegionVersionIdentifier(regionIdentifier, schedule.getNumber());
        try {
            // Each call uses a new validator. Any validation error stops the import before saving,
            // and all error messages are joined with newlines.
            ValidationResult validation = new VersionScheduleValidator(regionService).validate(regionIdentifier, schedule);
            if (validation.isNotValid()) {
                return new VersionScheduleImportResult(GeneralImportStatus.ERROR, versionIdentifier,
                        validation.getMessage(ValidationMessageType.ERROR, "\n"));
            }
            regionService.saveSchedule(schedule, regionIdentifier, overrideIfExists);
            return new VersionScheduleImportResult(GeneralImportStatus.OK, versionIdentifier);
        } catch (RuntimeException e) {
            log.error("importing schedule {} of {} failed", schedule.getNumber(), regionIdentifier, e);
            return new VersionScheduleImportResult(GeneralImportStatus.ERROR, versionIdentifier, e.getMessage());
        }
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedules) {
        List<VersionScheduleImportResult> results = new ArrayList<>();
        // Each schedule is imported on its own, so an ERROR result for one does not stop the next.
        for (RegionVersionScheduleDto schedule : schedules) {
            results.add(importSchedule(regionIdentifier, schedule));
        }
        return results;
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedules,
                                                            boolean overrideIfExists) {
        List<VersionScheduleImportResult> results = new ArrayList<>();
        for (RegionVersionScheduleDto schedule : schedules) {
            results.add(importSchedule(regionIdentifier, schedule, overrideIfExists));
        }
        return results;
    }

    private Region findRegion(RegionIdentifier regionIdentifier) {
        // Returns null when no region matches; both import methods depend on that.
        return regionDao.findByCode(regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode());
    }
}
