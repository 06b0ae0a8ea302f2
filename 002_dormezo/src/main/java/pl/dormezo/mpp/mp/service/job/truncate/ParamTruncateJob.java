/*
 * Scheduled driver of the parameter truncate cycle. While the inherited running flag holds, it
 * analyzes and archives, then drains the external-storage and entry truncation queues kept in a
 * ParamTruncateJobSetup. It then logs a work report and pauses before the next cycle.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamTruncateJob extends AbstractJob {

    //seconds
    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 10;
    private static final int PAUSE_AFTER_ERROR = 1 * 60;
    private static final int PAUSE_AFTER_DONE = 10 * 60;
    private final ParamTruncateService job;

    @Autowired
    public ParamTruncateJob(ParamTruncateService job) {
        this.job = job;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        // The try wraps the whole loop, so one runtime failure ends the loop and sleeps 60 s. The
        // next scheduled call then starts afresh with a new setup.
        try {
            while (isRunning()) {
                log.info("param truncate job started...");
                truncateParameters();
                if (isRunning()) {
                    pause(PAUSE_AFTER_DONE, INITIAL_DELAY_SEC);
                }
                log.info("param truncate job stopped.");
            }
        } catch (RuntimeException e) {
            log.error("job execution failed", e);
            sleepSeconds(PAUSE_AFTER_ERROR);
        }
    }

    /**
     * Method responsible for execution of ParamTruncateJob.
     * 1. Initialize job setup
     * 2. Find parameters to archivize and send them to archivization
     * 3. Find parameters to truncate
     * 4. Remove parameter entries and external storage entries
     */
    public void truncateParameters() {
        ParamTruncateJobSetup setup = job.analyze();
        job.archive(setup);

        job.findToTruncate(setup);
        // External-storage values are cleared before entries are deleted. Both loops rely on each
        // service call shrinking the setup's queue, and they stop early when the job stops; the
        // report is still printed.
        while (isRunning() && setup.hasToTruncateExt()) {
            job.truncateParametersExternalStorageValues(setup);
        }

        while (isRunning() && setup.hasToTruncate()) {
            job.truncateNextBatch(setup);
        }
        log.info("param truncate cycle finished.");
        reportJobCycle(setup);
    }

    private void reportJobCycle(ParamTruncateJobSetup setup) {
        log.info("truncate job cycle report: \n{}", setup.getWorkReport());
    }
}
