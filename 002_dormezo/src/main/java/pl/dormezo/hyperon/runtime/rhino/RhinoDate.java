/*
 * Date helpers exposed to functions. Arithmetic goes to commons-lang DateUtils, differences first
 * convert both dates to calendar days in the JVM zone, and parsing goes through the engine's date
 * type.
 */
package pl.dormezo.hyperon.runtime.rhino;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.hyperon.runtime.core.HyperonContext;

/**
 * Date arithmetic for functions ("date"). Dates are java.util.Date values, in the JVM's time zone.
 */
public class RhinoDate {

    public Date now() {
        return new Date();
    }

    /**
     * @return the start of the current day
     */
    public Date today() {
        // Truncating to the day field zeroes hours, minutes, seconds and milliseconds in the JVM
        // zone.
        return DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
    }

    public Date addDays(Date date, int days) {
        return DateUtils.addDays(date, days);
    }

    public Date addMonths(Date date, int months) {
        return DateUtils.addMonths(date, months);
    }

    public Date addYears(Date date, int years) {
        return DateUtils.addYears(date, years);
    }

    /**
     * @return the number of calendar days from the first date to the second, negative when the
     *         second is earlier
     */
    public long diffDays(Date from, Date to) {
        // Times of day are dropped first, so 23:00 on one day to 01:00 on the next counts as 1
        // day.
        return ChronoUnit.DAYS.between(day(from), day(to));
    }

    /**
     * @return the number of whole years from the first date to the second, e.g. the age on a day
     *         for a birth date
     */
    public long diffYears(Date from, Date to) {
        // Only completed years count, so a day before the anniversary gives one year less.
        return ChronoUnit.YEARS.between(day(from), day(to));
    }

    /**
     * @return the date written in the SimpleDateFormat pattern, e.g. "yyyy-MM-dd"
     */
    public String format(Date date, String pattern) {
        // A null date gives null; the formatter for the pattern is taken from the engine's pool.
        return date == null ? null : SimpleDateFormatPool.get(pattern).format(date);
    }

    /**
     * @return the date the text gives, in one of the forms of the engine's date type
     */
    public Date parse(String text) {
        return HyperonContext.getDateType().decode(text).getValue();
    }

    private static LocalDate day(Date date) {
        // A null date throws NullPointerException here, so both diff methods need non-null
        // arguments.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
