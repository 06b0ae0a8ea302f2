/*
 * Creates a fresh ImportJob for each snapshot element, handing it the matching field-injected
 * service, the element's root directory and the caller's security context. That context is applied
 * when the job runs through ImportJob.call.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.FunctionImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.ParameterImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.SnapshotImportParamService;
import pl.dormezo.mpp.snapshot.job.imp.profile.ProfileImportJob;
import pl.dormezo.mpp.snapshot.job.imp.profile.SnapshotImportProfileService;
import pl.dormezo.mpp.snapshot.job.imp.tag.SnapshotImportTagService;
import pl.dormezo.mpp.snapshot.job.imp.tag.TagImportJob;

/**
 * Factory for import jobs.
 */
@Service
public class SnapshotImportJobFactory {

  @Autowired
  private SnapshotImportTagService tagService;
  @Autowired
  private SnapshotImportProfileService profileService;
  @Autowired
  private SnapshotImportParamService paramService;
  @Autowired
  private SnapshotImportFunctionService functionService;
  @Autowired
  private SnapshotImportDomainService domainService;

  /**
   * @param rootDirectory path to element.
   * @return snapshot import job for dedicated snapshot element.
   */
  public ImportJob getImportJob(SnapshotElement rootDirectory, ElementConfiguration elementConfiguration,
                                Path rootJobDirectoryPath, SecurityContext securityContext) {
    // Only TAG jobs receive elementConfiguration; the other four cases ignore it. Each call
    // returns a new job instance, so no job state is shared between snapshots. Any other
    // SnapshotElement constant falls through to IllegalStateException, and a null element makes
    // the enum switch throw NullPointerException before any case is chosen.
    switch (rootDirectory) {
      case PROFILE:
        return new ProfileImportJob(profileService, rootJobDirectoryPath, securityContext);
      case TAG:
        return new TagImportJob(tagService, elementConfiguration, rootJobDirectoryPath, securityContext);
      case DOMAIN:
        return new DomainImportJob(domainService, rootJobDirectoryPath, securityContext);
      case PARAM:
        return new ParameterImportJob(paramService, rootJobDirectoryPath, securityContext);
      case FUNCTION:
        return new FunctionImportJob(functionService, rootJobDirectoryPath, securityContext);
      default:
        throw new IllegalStateException(rootDirectory + " job not implemented");
    }
  }
}
