package pl.dormezo.mpp.mp.service.job;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.job.config.JobSchedule;
import pl.dormezo.mpp.mp.service.job.config.JobsConfiguration;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1CheckJob;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1RepairJob;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import pl.dormezo.mpp.mp.service.job.security.ScheduleJobAuthentication;
import pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateJob;
import pl.dormezo.mpp.system.SystemFacade;

/**<br/><br/><p/>
 *
 * This component manages the scheduled <code>Job</code> objects. The management includes the control of the
 * <i>current working mode (running/stopped)</i> based on the job schedule.
 *
 * The job configuration for this server is read through <code>SystemFacade</code>. The configuration contains the processing window schedule for
 * the each job.
 *
 * @see JobsConfiguration
 */
@Service
public class MppJobService {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    //The initial delay of the schedule check in seconds
    private static final int INITIAL_DELAY_SEC = 10;
    //fixed frequency of the schedule is also set in seconds so a change in the schedule will have effect more or less after this amount of time
    private static final int FIXED_DELAY_SEC = 10;
    //In error state, the pause will be: err delay, in seconds.
    private static final int ERROR_DELAY_SEC = 30;


    /**
     * If the property is absent, the id is the four-letter text null rather than a Java null, and
     * it is passed to the facade as such.
     */
    @Value("${mpp.server.id:null}")
    private String serverId;
    @Autowired
    private SystemFacade facade;
    @Autowired
    private ParamTruncateJob paramTruncateJob;
    @Autowired
    private ParamSha1RepairJob paramSha1RepairJob;
    @Autowired
    ExpiredRemoteSessionRejectJob expiredRemoteSessionRejectJob;
    @Autowired
    private ParamSha1CheckJob paramSha1CheckJob;

    /**
     * Hash of the jobs configuration, used to log the configuration only when the configuration has been changed.
     */
    private Integer configHash;


    @PostConstruct
    public void init() {
        log.info("job service started for server: {}", serverId);
    }

    /**
     * Starts or stops each configured job according to its schedule.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000L, fixedDelay = FIXED_DELAY_SEC * 1000L)
    public void checkSchedule() {

        // Set on every run, before the configuration is read and any job is started or stopped.
        setJobScheduleUserSecurityContext();

        try {
            final JobsConfiguration jobsConfig = getConfiguration();
            // Jobs missing from the configuration are not touched, so a job keeps its last state
            // when its entry is removed.
            if (jobsConfig.hasJob("param.truncate")) {
                checkJobSchedule(paramTruncateJob, jobsConfig.get(
                        "param.truncate"));
            }
            if (jobsConfig.hasJob("param.sha1.repair")) {
                checkJobSchedule(paramSha1RepairJob, jobsConfig.get(
                        "param.sha1.repair"));
            }
            if (jobsConfig.hasJob("param.sha1.check")) {
                checkJobSchedule(paramSha1CheckJob, jobsConfig.get(
                        "param.sha1.check"));
            }
            if (jobsConfig.hasJob("expired.remote.session.reject")) {
                checkJobSchedule(expiredRemoteSessionRejectJob, jobsConfig.get(
                        "expired.remote.session.reject"));
            }
        } catch (RuntimeException e) {
            log.error("", e);
            // Any runtime failure is logged and the scheduler thread waits 30 seconds; with the
            // fixed delay, the next check starts about 40 seconds after the failed one began its
            // wait.
            sleepSeconds(ERROR_DELAY_SEC);
        }
    }

    private void setJobScheduleUserSecurityContext() {
        SecurityHelper.setSecurityContext(prepareSecurityContext());
    }

    private SecurityContext prepareSecurityContext() {
        return new SecurityContext() {
            public Authentication getAuthentication() {
                // Each call returns a new authentication, and setAuthentication is ignored, so
                // this context always reports the schedule-job user.
                return new ScheduleJobAuthentication();
            }
            public void setAuthentication(Authentication authentication) {
                //do nothing
            }
        };
    }

    /**
     * Checks scheduled job should be: runned (enabled) or stopped (disabled) and sets state accordingly.
     * @param job
     * @param schedule
     */
    private void checkJobSchedule(Job job, JobSchedule schedule) {
      // Start and stop are called only on a transition; with checks every 10 seconds, a job
      // follows its window within about that long.
      Date sysdate = new Date();
      boolean isOpen = schedule.contains(sysdate);
      if(isOpen && !job.isRunning())
         job.start();
      if(!isOpen && job.isRunning())
         job.stop();
    }

    private JobsConfiguration getConfiguration() {
        JobsConfiguration jobsConfig = facade.getJobsConfiguration(this.serverId);

        final int currHashCode = jobsConfig.hashCode();

        // Logs on the first call and whenever the hash changes; a changed configuration whose hash
        // stays equal is not logged.
        if (this.configHash == null || this.configHash != currHashCode) {
            log.info("current job configuration for this server: \n{}", jobsConfig);
            this.configHash = currHashCode;
        }
        return jobsConfig;
    }

    private void sleepSeconds(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.warn("thread sleep was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
