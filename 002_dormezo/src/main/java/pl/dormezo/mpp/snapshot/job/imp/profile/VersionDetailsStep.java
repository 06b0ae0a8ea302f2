/*
 * Imports every region version found as a .ver file in one directory, then marks an active version
 * for the region if at least one import succeeded. Each version is imported inactive through
 * SnapshotImportProfileService. A failing import becomes an ERROR result instead of aborting the
 * loop, so the returned collection has one entry per .ver file. Because the class implements
 * SnapshotProfileImportChainElement, StepExecutionWrapper can supply the directory stream and
 * close it afterwards.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

class VersionDetailsStep extends Step implements SnapshotProfileImportChainElement<Collection<RegionVersionImportResult>> {

    private static final Logger log = LoggerFactory.getLogger(VersionDetailsStep.class);

    private RegionIdentifier regionIdentifier;
    private SnapshotImportProfileService profileService;

    VersionDetailsStep(RegionIdentifier regionIdentifier, SnapshotImportProfileService profileService, SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.regionIdentifier = regionIdentifier;
        this.profileService = profileService;
    }


    @Override
    public Collection<RegionVersionImportResult> execute(DirectoryStream<Path> versionDirectoryStream) {
        // Activation depends on the full list, so all versions are imported first. An empty
        // directory, or a run where every import fails, leaves the active version untouched; three
        // .ver files with one OK result still trigger activation.
        List<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>(tryImportVersions(versionDirectoryStream));
        if (wasAnyVersionImported(regionVersionImportResults)) {
            profileService.setActiveVersionForRegion(regionIdentifier);
        }
        return regionVersionImportResults;
    }

    private boolean wasAnyVersionImported(List<RegionVersionImportResult> regionVersionImportResults) {
        return regionVersionImportResults.stream().anyMatch(RegionVersionImportResult::isOk);
    }

    private List<RegionVersionImportResult> tryImportVersions(DirectoryStream<Path> versionDirectoryStream) {
        List<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>();
        // Entries that are not .ver files produce no result and are visible only in the debug log.
        for (Path versionPath : versionDirectoryStream) {
            log.debug("resolving path:{}", versionPath);
            if (isRegionVersionFile(versionPath)) {
                RegionVersionImportResult importResult = importRegionVersion(versionPath);
                regionVersionImportResults.add(importResult);
            }
        }
        return regionVersionImportResults;
    }

    private boolean isRegionVersionFile(Path versionPath) {
        return snapshotFileHelper.isFile(versionPath, ".ver");
    }


    private RegionVersionImportResult importRegionVersion(Path versionPath) {
        log.debug("starting import version form path:{}", versionPath);
        RegionVersionImportResult regionVersionImportResult;
        try {
            // Versions are imported with active false; the region's active version is set once
            // afterwards in execute, not per file.
            regionVersionImportResult = profileService.importRegionVersion(new RegionVersionIdentifier(regionIdentifier, getVersionFromFileName(versionPath)), false);
        } catch (Exception e) {
            log.error("", e);
            regionVersionImportResult = new RegionVersionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
        log.debug("Region:{} version import ended with result:{}", regionIdentifier, regionVersionImportResult);
        return regionVersionImportResult;
    }

    private String getVersionFromFileName(Path versionPath) {
        return snapshotFileHelper.getFileName(versionPath, ".ver");
    }
}
