/*
 * Spring service that chooses the export job for a snapshot element. It holds one injected export
 * service per supported element kind. getExportJob builds a new job for the element, passing it
 * the matching service together with the configuration, temporary path and security context, and
 * returns the job unstarted for the caller to run. CONTEXT is rejected because profile export
 * handles it, and any element without a case throws.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainExportJob;
import pl.dormezo.mpp.snapshot.job.exp.domain.SnapshotExportDomainService;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionExportJob;
import pl.dormezo.mpp.snapshot.job.exp.function.SnapshotExportFunctionService;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamExportJob;
import pl.dormezo.mpp.snapshot.job.exp.parameter.SnapshotExportParamService;
import pl.dormezo.mpp.snapshot.job.exp.profile.ProfileExportJob;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotExportProfileService;
import pl.dormezo.mpp.snapshot.job.exp.tag.SnapshotExportTagService;
import pl.dormezo.mpp.snapshot.job.exp.tag.TagExportJob;

@Service
public class SnapshotExportJobFactory {

    /**
     * Field injection: these services are set only when Spring creates the bean, and stay null for
     * an instance made with new.
     */
    @Autowired
    private SnapshotExportDomainService domainService;
    @Autowired
    private SnapshotExportFunctionService functionService;
    @Autowired
    private SnapshotExportParamService paramService;
    @Autowired
    private SnapshotExportProfileService profileService;
    @Autowired
    private SnapshotExportTagService tagService;

    public ExportJob getExportJob(SnapshotElement element, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
        switch (element) {
            // CONTEXT has no job of its own; requesting it throws IllegalStateException naming
            // PROFILE.
            case CONTEXT:
                throw new IllegalStateException(element + " is managed by " + SnapshotElement.PROFILE);
            case DOMAIN:
                return new DomainExportJob(domainService, elementConfiguration, tmpPath, securityContext);
            case FUNCTION:
                return new FunctionExportJob(functionService, elementConfiguration, tmpPath, securityContext);
            case PARAM:
                return new ParamExportJob(paramService, elementConfiguration, tmpPath, securityContext);
            case PROFILE:
                return new ProfileExportJob(profileService, elementConfiguration, tmpPath, securityContext);
            case TAG:
                return new TagExportJob(tagService, elementConfiguration, tmpPath, securityContext);
            // An element added to SnapshotElement without a case here fails at runtime instead of
            // returning null.
            default:
                throw new IllegalStateException(element + " job not implemented");
        }
    }
}
