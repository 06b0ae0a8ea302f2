/*
 * Turns a time span into a short phrase such as "2 months ago". format compares the span against
 * fixed thresholds and picks one unit. It rounds the span in that unit to a whole number. say then
 * joins the number, the form chosen by LexicalHelper.sayEnding and the suffix. Each forms array
 * holds three entries: the form for 1, the form for counts ending in 2 to 4 outside the teens, and
 * the form for every other count.
 */
package pl.dormezo.mpp.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class IntervalFormatter {

    /**
     * Each threshold lies below one full unit, so a span just short of it already rounds up. For
     * example, 331 days gives 331/365 = 0.91, which reads as 1 year.
     */
    private static final long YEAR_TRESHOLD = TimeUnit.DAYS.toMillis(330);
    private static final long MONTH_TRESHOLD = TimeUnit.DAYS.toMillis(25);
    private static final long DAY_TRESHOLD = TimeUnit.HOURS.toMillis(20);
    private static final long MINUTE_TRESHOLD = TimeUnit.MINUTES.toMillis(50);

    private final String[] yearForms;
    private final String[] monthForms;
    private final String[] dayForms;
    private final String[] hourForms;
    private final String[] minForms;
    private final String suffix;

    public IntervalFormatter(String[] yearForms, String[] monthForms, String[] dayForms, String[] hourForms, String[] minForms, String suffix) {
        this.yearForms = yearForms;
        this.monthForms = monthForms;
        this.dayForms = dayForms;
        this.hourForms = hourForms;
        this.minForms = minForms;
        // A blank suffix is dropped; otherwise a space is put before it.
        this.suffix = StringUtils.isNotBlank(suffix) ? " " + suffix : "";
    }

    public IntervalFormatter(String yearForms, String monthForms, String dayForms, String hourForms, String minForms, String suffix) {
        this(LexicalHelper.getForms(yearForms), LexicalHelper.getForms(monthForms), LexicalHelper.getForms(dayForms), LexicalHelper.getForms(hourForms), LexicalHelper.getForms(minForms), suffix);
    }

    public IntervalFormatter() {
        this("year/years/years", "month/months/months", "day/days/days", "hour/hours/hours", "minute/minutes/minutes", "ago");
    }

    public String format(long millis) {
        // the largest unit whose threshold is exceeded is used, rounded to a whole number
        if (millis > YEAR_TRESHOLD) {
            // toDays truncates before dividing; 400 days gives 1.096, which rounds to 1.
            double y = TimeUnit.MILLISECONDS.toDays(millis) / 365.;
            return say(y, yearForms);
        }

        if (millis > MONTH_TRESHOLD) {
            double m = TimeUnit.MILLISECONDS.toDays(millis) / 30.5;
            return say(m, monthForms);
        }

        if (millis > DAY_TRESHOLD) {
            // 20.5 hours truncates to 20, giving 0.83, which rounds to 1 day.
            double d = TimeUnit.MILLISECONDS.toHours(millis) / 24.;
            return say(d, dayForms);
        }

        if (millis > MINUTE_TRESHOLD) {
            double h = ((double) millis / 1000. / 60. / 60.);
            return say(h, hourForms);
        }
        if (millis > 50000) {
            double minutes = (double) millis / 1000. / 60.;
            return say(minutes, minForms);
        }
        // Spans of 50 seconds or less, and negative spans, read as 0, which takes the third form.
        return say(0, minForms);
    }

    private String say(double d, String[] forms) {
        return say(r(d), forms);
    }

    private String say(int n, String[] forms) {
        return n + " " + LexicalHelper.sayEnding(n, forms[0], forms[1], forms[2]) + suffix;
    }

    private int r(double d) {
        return (int) Math.round(d);
    }

    public String format(Date d1, Date d2) {
        // The absolute difference makes the order of the two dates irrelevant.
        long diff = Math.abs(d1.getTime() - d2.getTime());
        return format(diff);
    }

}
