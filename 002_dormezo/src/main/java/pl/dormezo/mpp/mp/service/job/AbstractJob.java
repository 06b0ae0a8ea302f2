package pl.dormezo.mpp.mp.service.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Basic class for the all recurrent scheduled jobs - provide basic utilities methods and the job state management.<br/><br/><p/>
 *
 * @see pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateJob
 */
public abstract class AbstractJob implements Job {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Jobs begin stopped; only start() makes isRunning() true.
     */
    private JobState state = JobState.STOPPED;

    public synchronized void start() {
        state = JobState.RUNNING;
    }

    public synchronized void stop() {
        state = JobState.STOPPED;
    }


    /**
     * delegated state checking - the extern job controller can suspend a job. It also can be interrupted. The both circumstances are managed with
     * this method.
     *
     * @return true (state == RUNNING && not interrupted)
     */
    @Override
    public synchronized boolean isRunning() {
        // The interrupt flag read here is the calling thread's, so an interrupted caller sees
        // false even while the state is RUNNING.
        return getState() == JobState.RUNNING && !Thread.currentThread().isInterrupted();
    }

    /**
     * delegated state checking - the extern job controller can stop or suspend a job. It also can be interrupted. The both circumstances are managed with
     * this method.
     *
     * @return true (state == STOPPED || interrupted)
     */
    public synchronized boolean isStopped() {
        return getState() == JobState.STOPPED || Thread.currentThread().isInterrupted();
    }

    public synchronized JobState getState() {
        return state;
    }

    protected void pause() {
        log.debug("pause job after report is done");
        // Returns once the job is stopped or the thread is interrupted; a stop is noticed up to 10
        // seconds late.
        while (isRunning()) {
            sleepSeconds(10);
        }
        log.debug("pause finished");
    }

    protected void pause(long timeoutSeconds, int delaySeconds) {
        log.debug("pause job after cycle fully done");
        long timeoutMillis = timeoutSeconds * 1000;
        long startMillis = System.currentTimeMillis();
        // Ends at the timeout or on stop; the last sleep can overrun the timeout by up to
        // delaySeconds.
        while (System.currentTimeMillis() <= (startMillis + timeoutMillis)) {
            if (isStopped()) {
                break;
            }
            sleepSeconds(delaySeconds);
        }
        log.debug("pause finished");
    }

    protected void sleepSeconds(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.warn("thread sleep was interrupted", e);
            // Restores the interrupt flag so isRunning() and isStopped() see it and the pause
            // loops exit.
            Thread.currentThread().interrupt();
        }
    }
}
