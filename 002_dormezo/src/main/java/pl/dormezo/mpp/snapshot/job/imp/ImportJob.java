package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * Base import job
 */
public abstract class ImportJob implements Callable<ImportJobResult> {

  /**
   * Named after the runtime subclass. DomainImportJob declares its own static log, which hides
   * this one inside that class.
   */
  protected final Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Root path for the job. It leads for instance to the Profile directory.
   */
  protected Path rootJobDirectoryPath;

  private SecurityContext securityContext;

  /**
   * Creates new job instance.
   *
   * @param rootPath        root path of this job
   * @param securityContext security context
   */
  public ImportJob(Path rootPath, SecurityContext securityContext) {
    this.rootJobDirectoryPath = rootPath;
    this.securityContext = securityContext;
  }

  /**
   * @return job name/element name
   */
  public abstract SnapshotElement getJobName();

  /**
   * Imports elements.
   *
   * @return this import job result
   */
  public abstract ImportJobResult importElements();

  @Override
  public ImportJobResult call() {
    StopWatch watch = new StopWatch();
    watch.start();
    // The context captured at construction is installed on the executing thread and always reset
    // in finally, even when importElements throws. The elapsed time is logged in both cases.
    try {
      SecurityHelper.setSecurityContext(securityContext);
      log.debug("starting job {}", getJobName());
      ImportJobResult jobResult = importElements();
      // The overall status is computed only after importElements returns, so every job must return
      // a non-null result.
      jobResult.calculateOverallJobStatus();
      return jobResult;
    } finally {
      watch.stop();
      log.debug("ending job {}, time:{}", getJobName(), watch.getTotalTimeSeconds());
      SecurityHelper.resetSecurityContext();
    }

  }
}
