/*
 * Runs a profile export into the job's temporary directory, reading an optional context setting
 * from the element configuration and passing it to the profile service before asking that service
 * to write the profiles.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContextExportConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class ProfileExportJob extends ExportJob {
    /**
     * Used when the configuration has no context-export item, so context is included unless it is
     * explicitly turned off.
     */
    private static final boolean DEFAULT_EXPORT_WITH_CONTEXT_FLAG = true;

    private SnapshotExportProfileService profileService;

    public ProfileExportJob(SnapshotExportProfileService profileService, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.profileService = profileService;
    }

    @Override
    public Path export() {
        boolean shouldExportContext = elementConfiguration
                .getConfigurationItem(ContextExportConfiguration.class)
                .map(ContextExportConfiguration::isIncludeContext)
                .orElse(DEFAULT_EXPORT_WITH_CONTEXT_FLAG);
        // The service keeps this flag in a field that process reads, so it must be set before
        // every process call.
        profileService.withContext(shouldExportContext);
        return profileService.process(tmpPath, elementConfiguration);
    }
}
