package pl.dormezo.mpp.mp;

/**
 * Used as monitor for interthread synchronization.
 */
public enum MppLock {
    /**
     * Single constant, so every thread synchronizing on it shares one monitor.
     */
    LOCK
}
