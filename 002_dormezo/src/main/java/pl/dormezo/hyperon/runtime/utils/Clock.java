package pl.dormezo.hyperon.runtime.utils;

/**
 * Source of the current time, replaceable in tests.
 */
public interface Clock {

    /**
     * @return the current time in milliseconds since the epoch
     */
    long getTime();
}
