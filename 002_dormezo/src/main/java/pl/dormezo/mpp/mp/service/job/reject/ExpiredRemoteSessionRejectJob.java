/*
 * Scheduled wrapper that keeps asking ExpiredRemoteSessionRejectService to reject expired remote
 * work sessions while the inherited running flag holds. It pauses between passes and backs off for
 * a minute after a runtime failure.
 */
package pl.dormezo.mpp.mp.service.job.reject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ExpiredRemoteSessionRejectJob extends AbstractJob {

    //seconds
    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 10;
    private static final int PAUSE_AFTER_ERROR = 1 * 60;
    private static final int PAUSE_AFTER_DONE = 10 * 60;

    private final ExpiredRemoteSessionRejectService job;

    @Autowired
    public ExpiredRemoteSessionRejectJob(ExpiredRemoteSessionRejectService job) {
        this.job = job;
    }

    /**
     * Spring makes the first call 10 s after startup and each later call 10 s after the previous
     * one returns, so after a failure the loop restarts after the 60 s error sleep plus 10 s.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        try {
            rejectExpiredRemoteSessions();
        } catch (RuntimeException e) {
            log.error("job execution failed", e);
            sleepSeconds(PAUSE_AFTER_ERROR);
        }
    }

    private void rejectExpiredRemoteSessions() {
        while (isRunning()) {
            log.info("expired remote session reject job started...");
            job.rejectExpiredRemoteSessions();
            if (isRunning()) {
                pause(PAUSE_AFTER_DONE, INITIAL_DELAY_SEC);
            }
            log.info("expired remote session reject job stopped.");
        }
    }
}
