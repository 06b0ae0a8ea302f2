/*
 * Formats a date as text to the millisecond in the JVM's default time zone, using a new formatter
 * for each call.
 */
package pl.dormezo.hyperon.runtime.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting for logs and diagnostic pages.
 */
public final class HprDate {

    /**
     * Year, month and day, then 24-hour time with milliseconds.
     */
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private HprDate() {
    }

    /**
     * @return the date as "yyyy-MM-dd HH:mm:ss.SSS", or null for null
     */
    public static String formatTimestamp(Date date) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(date);
    }
}
