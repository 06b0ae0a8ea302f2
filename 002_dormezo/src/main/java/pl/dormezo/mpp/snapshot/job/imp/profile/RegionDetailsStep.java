/*
 * Imports one region directory. execute scans the entries for a schedule_*.csv file and a versions
 * subdirectory. It then imports the region through the service, its versions through a
 * VersionDetailsStep run by the inherited wrapper, and finally its version schedule parsed from
 * the CSV. Each stage runs only when the earlier ones left the region usable, with SKIP meaning
 * the region already existed. When no version could be created, an existing region is reported as
 * WARNING, while a region created by this run is deleted again and reported as ERROR. Service
 * failures become ERROR results rather than exceptions.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.csv.CsvUtils;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;
import pl.dormezo.mpp.utils.Messages;

public class RegionDetailsStep extends Step implements SnapshotProfileImportChainElement<RegionImportResult> {
    private static final Logger log = LoggerFactory.getLogger(RegionDetailsStep.class);
    private static final String SCHEDULE_FILE_PREFIX = "schedule_";

    private RegionIdentifier regionIdentifier;
    private SnapshotImportProfileService profileService;
    /**
     * Created per step in the constructor and used only by parseSchedule.
     */
    private CsvUtils csvUtils;

    RegionDetailsStep(RegionIdentifier regionIdentifier, SnapshotImportProfileService profileService, SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.regionIdentifier = regionIdentifier;
        csvUtils = new CsvUtils();
    }

    @Override
    @Transactional
    public RegionImportResult execute(DirectoryStream<Path> stream) {
        Path schedulePath = null;
        Path regionVersionsPath = null;
        // If several entries match, the last one the stream yields wins for each path; either path
        // stays null when nothing matches.
        for (Path path : stream) {
            log.debug("resolving path:{}", path);
            if (isScheduleFile(path)) {
                schedulePath = path;
            }
            if (isVersionDirectory(path)) {
                regionVersionsPath = path;
            }
        }
        return proceedWithRegionImport(schedulePath, regionVersionsPath);
    }

    private RegionImportResult proceedWithRegionImport(Path schedulePath, Path regionVersionsPath) {
        // An exception from the service yields an ERROR result, which makes the check below false,
        // so that result is returned without versions or schedule.
        RegionImportResult regionImportResult = importRegion(regionIdentifier);

        if (shouldProceedWithVersionAndScheduleImport(regionImportResult)) {
            // A region that already existed but whose snapshot lacks a versions directory ends
            // here as a WARNING, before any version import is tried. The fresh result built here
            // replaces regionImportResult.
            if (regionExistedAlreadyInTheSystem(regionImportResult) && regionVersionsPath == null) {
                return new RegionImportResult(GeneralImportStatus.WARNING, regionIdentifier, Messages.message("snapshot.import.profile.region.missingVersionDirectory",
                        SnapshotPath.VERSIONS.getPath(),
                        regionIdentifier.getRegionCode()));
            }

            Collection<RegionVersionImportResult> regionVersionImportResults = importVersions(regionVersionsPath, regionImportResult);

            // For example, a newly created region (OK) with no versions directory gets an empty
            // collection from importVersions, so it is deleted and reported as ERROR. The same
            // case for an existing region was already returned as WARNING above.
            if (wasNoVersionCreated(regionVersionImportResults)) {
                if (regionExistedAlreadyInTheSystem(regionImportResult)) {
                    return new RegionImportResult(GeneralImportStatus.WARNING, regionIdentifier, Messages.message("snapshot.import.profile.region.existed.noVersionsCreated", regionIdentifier.getRegionCode()));
                }
                profileService.deleteRegionByCodeAndProfileCode(regionIdentifier);
                return new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, Messages.message("snapshot.import.profile.region.noVersionsCreated", regionIdentifier.getRegionCode()));
            }

            // The version results must be attached before importSchedule runs, because that method
            // reads them back from regionImportResult to decide whether the schedule may be
            // imported.
            regionImportResult.addRegionVersionImportResults(regionVersionImportResults);
            regionImportResult.addVersionScheduleImportResults(importSchedule(schedulePath, regionImportResult));
        }
        return regionImportResult;
    }

    private boolean regionExistedAlreadyInTheSystem(RegionImportResult regionImportResult) {
        return regionImportResult.getImportStatus() == GeneralImportStatus.SKIP;
    }

    private boolean wasNoVersionCreated(Collection<RegionVersionImportResult> regionVersionImportResults) {
        // True when there are no results at all or when every version result is an error or
        // warning; a single successful version makes it false.
        return CollectionUtils.isEmpty(regionVersionImportResults) ||
                regionVersionImportResults.stream().allMatch(RegionVersionImportResult::isErrorOrWarning);
    }

    private boolean shouldProceedWithVersionAndScheduleImport(RegionImportResult regionImportResult) {
        return regionImportResult.getImportStatus() == GeneralImportStatus.OK || regionImportResult.getImportStatus() == GeneralImportStatus.SKIP;
    }

    private RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        log.debug("starting region import, region identifier:{}", regionIdentifier);
        RegionImportResult result;
        try {
            result = profileService.importRegion(regionIdentifier);
        } catch (Exception e) {
            log.error("", e);
            result = new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
        log.debug("Region:{} import ended with result:{}", regionIdentifier, result);
        return result;
    }

    private Collection<RegionVersionImportResult> importVersions(Path regionVersionsPath, RegionImportResult regionImportResult) {
        log.debug("starting import versions from path:{}", regionVersionsPath);
        Collection<RegionVersionImportResult> results;
        // A null path gives an empty list, which proceedWithRegionImport treats as no version
        // created.
        if (regionVersionsPath != null && regionExists(regionImportResult)) {
            results = importRegionVersions(regionIdentifier, regionVersionsPath);
        } else {
            results = Collections.emptyList();
        }
        log.debug("import versions for:{} ended with results:{}", regionIdentifier, regionImportResult.getRegionVersionImportResults());
        return results;
    }

    private Collection<RegionVersionImportResult> importRegionVersions(RegionIdentifier regionIdentifier, Path regionVersionsPath) {
        log.debug("Starting versions import for Region:{}", regionIdentifier);
        try {
            Collection<RegionVersionImportResult> results = wrapper.wrap(regionVersionsPath, new VersionDetailsStep(regionIdentifier, profileService, snapshotFileHelper));
            log.debug("Versions import in region:{} ended with results:{}", regionIdentifier.getRegionCode(), results);
            return results;
        } catch (IOException e) {
            log.error("", e);
            // A failure to read the versions directory becomes a single ERROR version result for
            // the whole region.
            return Collections.singletonList(new RegionVersionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
        }
    }

    private List<VersionScheduleImportResult> importSchedule(Path schedulePath, RegionImportResult regionImportResult) {
        log.debug("starting import versions schedule from path:{}", schedulePath);
        List<VersionScheduleImportResult> results;
        // The schedule is imported only when a schedule file was found, the region exists, and
        // every version result is OK or SKIP. For example, version statuses OK and WARNING block
        // the schedule and give an empty list.
        if (schedulePath != null && regionExists(regionImportResult) && versionImportEndedSuccessfully(regionImportResult.getRegionVersionImportResults())) {
            results = importVersionSchedule(regionIdentifier, schedulePath);
        } else {
            results = Collections.emptyList();
        }
        log.debug("import versions schedule for region:{} ended with results:{}", regionIdentifier, results);
        return results;
    }

    private List<VersionScheduleImportResult> importVersionSchedule(RegionIdentifier regionIdentifier, Path path) {
        try {
            // parseSchedule throws UncheckedIOException on a read failure, which the catch below
            // turns into a single ERROR result like any service exception.
            List<VersionScheduleImportResult> results = profileService.importSchedule(regionIdentifier, parseSchedule(path), false);
            log.debug("Schedule import ended with results:{}", results);
            // A single SKIP result from the service is replaced by one SKIP carrying the
            // identical-schedule message, and the system version is not updated. Any other
            // outcome, including several SKIP results, leads to updateSystemVersionForRegion.
            if (isScheduleNotChanged(results)) {
                log.debug("schedule is not changed:{}", results);
                return Collections.singletonList(new VersionScheduleImportResult(GeneralImportStatus.SKIP, regionIdentifier, Messages.message("import.schedule.identical", regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode())));
            }
            log.debug("update active version for region:{}", regionIdentifier);
            profileService.updateSystemVersionForRegion(regionIdentifier);
            return results;
        } catch (Exception e) {
            log.error("", e);
            return Collections.singletonList(new VersionScheduleImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
        }
    }

    private boolean isScheduleNotChanged(List<VersionScheduleImportResult> results) {
        return results.size() == 1 && GeneralImportStatus.SKIP == results.get(0).getImportStatus();
    }

    private List<RegionScheduleModel> parseSchedule(Path schedulePath) {
        try {
            List<RegionScheduleModel> regionScheduleModels = csvUtils.parse(schedulePath, RegionScheduleModel.class);
            log.debug("Schedule parsed successfully:{}", regionScheduleModels);
            // Rows are handed on in reverse file order: a CSV with rows A, B, C reaches
            // importSchedule as C, B, A.
            Collections.reverse(regionScheduleModels);
            return regionScheduleModels;
        } catch (IOException e) {
            log.error("Parse schedule failed:{}", e);
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    private boolean isScheduleFile(Path path) {
        // The helper receives the schedule_ prefix and the .csv suffix to match against the entry.
        return snapshotFileHelper.isFile(path, SCHEDULE_FILE_PREFIX, ".csv");
    }

    private boolean isVersionDirectory(Path path) {
        return snapshotFileHelper.isDirectory(path, SnapshotPath.VERSIONS.getPath());
    }

    private boolean regionExists(RegionImportResult regionImportResult) {
        // OK means the region was created by this import and SKIP means it was already present;
        // both let versions and schedule proceed.
        return isRegionCreated(regionImportResult) || isRegionImportSkipped(regionImportResult);
    }

    private boolean isRegionImportSkipped(RegionImportResult regionImportResult) {
        return GeneralImportStatus.SKIP == regionImportResult.getImportStatus();
    }

    private boolean isRegionCreated(RegionImportResult result) {
        return result.getImportStatus().equals(GeneralImportStatus.OK);
    }

    private boolean versionImportEndedSuccessfully(Collection<RegionVersionImportResult> regionVersionImportResults) {
        // A null or empty list counts as failure, so a schedule is never imported for a region
        // without version results.
        if (regionVersionImportResults == null || regionVersionImportResults.isEmpty()) {
            return false;
        }

        for (RegionVersionImportResult result : regionVersionImportResults) {
            if (result.getImportStatus() != GeneralImportStatus.OK && result.getImportStatus() != GeneralImportStatus.SKIP) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lets code in the same package replace the CSV parser created in the constructor.
     */
    void setCsvUtils(CsvUtils csvUtils) {
        this.csvUtils = csvUtils;
    }
}
