/*
 * Supplies the current time from the system clock, in milliseconds.
 */
package pl.dormezo.hyperon.runtime.utils;

/**
 * The system clock.
 */
public class SystemClock implements Clock {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
