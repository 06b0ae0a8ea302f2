/*
 * Compares dates by whole day. Each date is moved to midnight in the default time zone and
 * compared as milliseconds, so the time of day never counts.
 */
package pl.dormezo.hyperon.runtime.license;

import java.util.Calendar;
import java.util.Date;

/**
 * Licence validity by whole days: a licence is active from its first day to its last day, both
 * included; a licence without an end date does not end.
 */
public final class LicenseDateCalculator {

    private LicenseDateCalculator() {
    }

    /**
     * Sets the time of day of the calendar to midnight.
     *
     * @return the same calendar
     */
    public static Calendar resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * @return whether a licence valid from validFrom to validTo is active today; a null validFrom
     *         sets no start, a null validTo no end
     */
    public static boolean isActive(Date validFrom, Date validTo) {
        // Checks against the current time of the JVM clock.
        return isActive(validFrom, validTo, new Date());
    }

    /**
     * @return whether a licence valid from validFrom to validTo is active on the day of the given
     *         date
     */
    static boolean isActive(Date validFrom, Date validTo, Date date) {
        // Example: with validTo at any hour of 31 March, a check at 23:59 on 31 March gives equal
        // days and returns true; the same check on 1 April returns false.
        long day = day(date);
        if (validFrom != null && day < day(validFrom)) {
            return false;
        }
        return validTo == null || day <= day(validTo);
    }

    /**
     * Calendar.getInstance uses the JVM's default time zone, so the day boundary follows that
     * setting.
     */
    private static long day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return resetTime(c).getTimeInMillis();
    }
}
