/*
 * Runs the profile import job for a snapshot. It builds an import configuration that disallows
 * overriding, then starts the chain at the root job directory with a ProfileCodeStep backed by a
 * file-system helper. Any exception escaping the chain is logged and reported as a job-level ERROR
 * result named PROFILE instead of being thrown.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;

public class ProfileImportJob extends ImportJob {
    private Logger logger = LoggerFactory.getLogger(ProfileImportJob.class);

    private SnapshotImportProfileService profileService;
    private StepExecutionWrapper wrapper;


    public ProfileImportJob(SnapshotImportProfileService profileService,
                            Path rootJobDirectoryPath,
                            SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.profileService = profileService;
        this.wrapper = new StepExecutionWrapper();
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.PROFILE;
    }

    @Override
    public ProfileJobResult importElements() {
        ElementConfiguration configuration = new ElementConfiguration();
        // This one configuration instance, with override set to false, is passed on to every
        // ProfileDetailsStep and from there to the service's importProfile.
        configuration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(false));

        ProfileJobResult result;
        try {
            result = wrapper.wrap(rootJobDirectoryPath, new ProfileCodeStep(profileService,
                    configuration,
                    new FileSystemSnapshotHelper()));

        } catch (Exception e) {
            logger.error("profiles import failed:{}", e);
            result = new ProfileJobResult(getJobName(), GeneralImportStatus.ERROR, e.getMessage());
        }
        logger.debug("import ended with result:{}", result);
        return result;
    }

    /**
     * Replaces the wrapper created in the constructor; it must be called before importElements to
     * affect the run.
     */
    public void setWrapper(StepExecutionWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
