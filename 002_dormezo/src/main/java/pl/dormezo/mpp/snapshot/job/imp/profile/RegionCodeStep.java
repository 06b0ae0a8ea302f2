/*
 * Imports every region found in a profile's regions directory. Each subdirectory name is taken as
 * a region code and paired with the profile code into a RegionIdentifier. A new RegionDetailsStep
 * is then run on that subdirectory through the inherited wrapper. Plain files are skipped. Results
 * are gathered into a list in the order the stream yields the directories, one entry per region
 * directory, so an empty directory gives an empty collection.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

public class RegionCodeStep extends Step implements SnapshotProfileImportChainElement<Collection<RegionImportResult>> {
    private static final Logger logger = LoggerFactory.getLogger(RegionCodeStep.class);

    private SnapshotImportProfileService profileService;
    private String profileCode;

    RegionCodeStep(String profileCode,
                   SnapshotImportProfileService profileService,
                   SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.profileCode = profileCode;
    }

    @Override
    public Collection<RegionImportResult> execute(DirectoryStream<Path> stream) {
        Collection<RegionImportResult> regionImportResults = new ArrayList<>();
        for (Path path : stream) {
            logger.debug("resolving path:{} in profile:{}", path, profileCode);
            // Only directories count as regions, so a stray file never produces a result entry.
            if (snapshotFileHelper.isDirectory(path)) {
                regionImportResults.add(importRegion(path));
            }
        }
        return regionImportResults;
    }

    private RegionImportResult importRegion(Path path) {
        logger.debug("starting import region from path:{} in profile:{}", path, profileCode);
        String regionCode = snapshotFileHelper.getDirectoryName(path);
        logger.debug("extracted region code:{} from path:{}", regionCode, path);

        RegionImportResult result;
        try {
            RegionIdentifier identifier = new RegionIdentifier(profileCode, regionCode);
            result = wrapper.wrap(path, new RegionDetailsStep(identifier, profileService, snapshotFileHelper));
        } catch (IOException e) {
            logger.error("", e);
            result = new RegionImportResult(GeneralImportStatus.ERROR, new RegionIdentifier(profileCode, regionCode), e.getMessage());
        }
        logger.debug("import region ended with result:{}", result);
        return result;
    }

}
