/*
 * Walks the root snapshot directory and imports one profile per subdirectory. Each directory name
 * becomes the profile code, and a new ProfileDetailsStep for that profile is run on the directory
 * through the inherited wrapper. Plain files at this level are ignored. Per-profile results are
 * collected into one ProfileJobResult, so a caught failure in one profile does not stop the
 * others.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;

public class ProfileCodeStep extends Step implements SnapshotProfileImportChainElement<ProfileJobResult> {
    private static final Logger logger = LoggerFactory.getLogger(ProfileCodeStep.class);

    private SnapshotImportProfileService profileService;
    private ElementConfiguration configuration;

    ProfileCodeStep(SnapshotImportProfileService profileService,
                    ElementConfiguration configuration,
                    SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.configuration = configuration;
    }

    @Override
    public ProfileJobResult execute(DirectoryStream<Path> stream) {
        ProfileJobResult result = new ProfileJobResult();

        for (Path path : stream) {
            logger.debug("resolving path:{}", path);
            // Only directories are profiles; for example, a directory named ABC is imported with
            // profile code ABC.
            if (snapshotFileHelper.isDirectory(path)) {
                String profileCode = getProfileCode(path);
                result.addImportResult(importProfile(path, profileCode));
            }
        }

        return result;
    }

    private String getProfileCode(Path profilePath) {
        return snapshotFileHelper.getDirectoryName(profilePath);
    }

    private ProfileImportResult importProfile(Path profilePath, String profileCode) {
        logger.debug("importing profile:{}", profileCode);
        ProfileImportResult result;
        // Only an IOException from the wrapper is caught and turned into an ERROR result for this
        // profile. An unchecked exception leaves execute and reaches the caller.
        try {
            result = wrapper.wrap(profilePath, new ProfileDetailsStep(profileCode, profileService, configuration, snapshotFileHelper));
        } catch (IOException e) {
            logger.error("", e);
            result = new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
        logger.debug("profile:{} import ended with result:{}", profileCode, result);
        return result;
    }
}
