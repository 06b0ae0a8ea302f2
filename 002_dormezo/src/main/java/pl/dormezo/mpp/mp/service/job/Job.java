package pl.dormezo.mpp.mp.service.job;

/**
 * Common interface for the recurrent scheduled job.
 */
public interface Job {
    /**
     * The scheduler calls start and stop only on a change, as judged by isRunning().
     */
    void start();
    void stop();
    boolean isRunning();
}
