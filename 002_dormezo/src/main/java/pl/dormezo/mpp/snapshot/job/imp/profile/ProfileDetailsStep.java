/*
 * Imports one profile directory. First the profile itself is imported through
 * SnapshotImportProfileService with the shared ElementConfiguration. Only if that returns OK or
 * SKIP are the directory entries read. A regions subdirectory is passed to a new RegionCodeStep
 * through the inherited wrapper, and a context.def file is handed to the service's importContext.
 * Both results are attached to the same ProfileImportResult, which is what execute returns, so a
 * profile that failed to import gets no region or context results at all.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

class ProfileDetailsStep extends Step implements SnapshotProfileImportChainElement<ProfileImportResult> {
    private static final String CONTEXT_FILENAME = "context.def";
    private static final Logger logger = LoggerFactory.getLogger(ProfileDetailsStep.class);

    private SnapshotImportProfileService profileService;
    private ElementConfiguration configuration;
    private String profileCode;

    ProfileDetailsStep(String profileCode,
                       SnapshotImportProfileService profileService,
                       ElementConfiguration configuration,
                       SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.configuration = configuration;
        this.profileCode = profileCode;
    }

    @Override
    public ProfileImportResult execute(DirectoryStream<Path> stream) {
        ProfileImportResult profileImportResult = importProfile();
        // SKIP is treated like OK here, so a profile that was already present still has its
        // context and regions imported. Any other status returns the profile result untouched.
        if (profileImportResult.getImportStatus() == GeneralImportStatus.OK || profileImportResult.getImportStatus() == GeneralImportStatus.SKIP) {
            importContextAndRegions(stream, profileImportResult);
        }
        return profileImportResult;
    }

    private ProfileImportResult importProfile() {
        logger.debug("Importing profile:{}, import configuration:{}", profileCode, configuration);
        ProfileImportResult profileImportResult = profileService.importProfile(profileCode, configuration);
        logger.debug("Profile:{} import result:{}", profileCode, profileImportResult);
        return profileImportResult;
    }

    private void importContextAndRegions(DirectoryStream<Path> stream, ProfileImportResult profileImportResult) {
        // Each entry is tested against both checks independently, and the stream is read only
        // here, after the profile import. Entries matching neither check are ignored.
        for (Path path : stream) {
            logger.debug("resolving path:{}", path);
            if (isRegionDirectory(path)) {
                profileImportResult.addRegionImportResults(importRegions(path));
            }
            if (isContextFile(path)) {
                ContextImportResult contextImportResult = saveContext(path, profileCode);
                // Setting rather than adding means a later context result would replace an earlier
                // one.
                profileImportResult.setContextImportResult(contextImportResult);
            }
        }
    }

    private Collection<RegionImportResult> importRegions(Path path) {
        logger.debug("Importing region in profile:{} from path:{}", profileCode, path);
        Collection<RegionImportResult> results;
        try {
            // The region results are added as a collection. When the wrapper throws an IOException
            // for the regions directory, a single ERROR result is returned instead.
            results = wrapper.wrap(path, new RegionCodeStep(profileCode, profileService, snapshotFileHelper));
        } catch (IOException e) {
            logger.error("", e);
            // No region code is known at this point, so the identifier carries only the profile
            // code with a null region code.
            results = Collections.singletonList(new RegionImportResult(GeneralImportStatus.ERROR, new RegionIdentifier(profileCode, null), e.getMessage()));
        }
        logger.debug("import regions in profile:{} ended with results:{}", profileCode, results);
        return results;
    }

    private boolean isRegionDirectory(Path path) {
        return snapshotFileHelper.isDirectory(path, SnapshotPath.REGIONS.getPath());
    }

    private Boolean isContextFile(Path path) {
        return snapshotFileHelper.isFile(path, CONTEXT_FILENAME);
    }

    private ContextImportResult saveContext(Path path, String profileCode) {
        logger.debug("saving context from path:{}", path);
        ContextImportResult result = profileService.importContext(path, profileCode);
        logger.debug("import context in profile:{} ended with result:{}", profileCode, result);
        return result;
    }
}
