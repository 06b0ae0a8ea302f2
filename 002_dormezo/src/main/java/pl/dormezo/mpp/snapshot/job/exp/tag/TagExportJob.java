/*
 * Export job that hands the job's temporary directory to the tag service and, unlike the profile
 * job, reads nothing from the element configuration.
 */
package pl.dormezo.mpp.snapshot.job.exp.tag;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class TagExportJob extends ExportJob {
    private SnapshotExportTagService tagService;

    public TagExportJob(SnapshotExportTagService tagService, ElementConfiguration elementConfiguration,
                        Path tmpPath, SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.tagService = tagService;
    }

    @Override
    public Path export() {
        // Returns null when there are no active categories.
        return tagService.process(tmpPath);
    }
}
