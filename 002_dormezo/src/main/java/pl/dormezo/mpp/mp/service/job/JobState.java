/*
 * Two states a job toggles between, set by its start() and stop().
 */
package pl.dormezo.mpp.mp.service.job;

public enum JobState {
    RUNNING,
    /**
     * Every AbstractJob begins in this state.
     */
    STOPPED;
}
