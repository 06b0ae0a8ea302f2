package pl.dormezo.mpp.mp.service.job;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Time window, which determines when a scheduled job is accessible or not.
 */
public class JobWindow {

    /**
     * Configuration pattern for a single day: day followed by a time range.
     */
    private static final Pattern CONF_PATTERN = Pattern.compile("^\\s*(\\w+)\\s+(.*)-(.*)$");

    /**
     * Used by parse. Times may hold only digits, colons and whitespace, so the separating hyphen
     * is the one between the two times, while a day list such as '*, -sat' keeps its own hyphens.
     */
    private static final Pattern CONF_PATTERN_2 = Pattern.compile("^\\s*([^0-9]+)\\s+([0-9\\s:]+)-([0-9\\s:]+)$");

    private static final Pattern OFFSET_SEPARATOR_PATTERN = Pattern.compile(":");
    private static final long ONE_THOUSAND = 1000L;
    private static final long SIXTY = 60L;
    private static final long TEN = 10L;

    /**
     * First element is a day - one of: [ mon, tue, wed, thu, fri, sat, sun ]<br/>
     * Second element is a time <i>from</i> given as an offset (in milliseconds) from midnight of a day. <br/>
     * Third element is a time <i>to</i> given as an offset (in milliseconds) from midnight of a day.
     */
    private JobDay day;
    private long offsetFromMillis;
    private long offsetToMillis;

    public JobWindow(String conf) {
        parseOneDay(conf);
    }

    public JobWindow(JobDay day, long offsetFromMillis, long offsetToMillis) {
        this.day = day;
        this.offsetFromMillis = offsetFromMillis;
        this.offsetToMillis = offsetToMillis;
    }

    /**
     * Parse the configuration fragment: job window expression. Expected format: <br/>
     * <code>day [from] - [to]</code><br/>
     * <code>day = [ mon, tue, wed, thu, fri, sat, sun, pn, wt, sr, cz, pt, sb, nd, nie, poniedzialek, wtorek, sroda, czwartek, piatek,  sobota, niedziela ]</code><br/>
     * <code>from = time offset</code><br/>
     * <code>to = time offset</code><br/>
     * <code>time offset = 0-23 : 0-59 [:0-59] - 'h[:mm[:ss]]'</code><br/><br/><p/>
     *
     *
     * @param conf configuration
     * @throws HyperonRuntimeException configuration error
     */
    private void parseOneDay(String conf) {
        //Parse the expression.
        final Matcher matcher = CONF_PATTERN.matcher(conf);

        //Assert the parsing has been successed.
        if (!matcher.matches() || matcher.groupCount() != 3) {
            throw new HyperonRuntimeException("failed to parse job window configuration: '" + conf + "'");
        }
        //Extract the day and parse it.
        this.day = JobDay.get(matcher.group(1).trim());
        if (this.day == null) {
            throw new HyperonRuntimeException("failed to parse job window - unknown day: " + matcher.group(1).trim());
        }
        //Get the times associated with the day of week. Should be in the format: h[:m[:s]]
        String from = matcher.group(2).trim();
        String to = matcher.group(3).trim();
        //Parse the 'from hour/3' values (configuration element cold be in the format with one, two or three elements).
        offsetFromMillis = parseOffset(from);
        offsetToMillis = parseOffset(to);
    }

    /**
     * Parse a given <code>text</code> value .<br/><br/><p/>
     *
     * The number of the colons indicates the length of the expression. Expected format: <br/>
     * <code>from = time offset</code><br/>
     * <code>to = time offset</code><br/>
     * <code>time offset = 0-23 : 0-59 [:0-59] - 'h[:mm[:ss]]'</code><br/><br/><p/>
     *
     * @param text the time value
     * @return time magnitude in the milliseconds
     * @throws HyperonRuntimeException unparsable or unknown token (e.g. illegal number)
     */
    public static long parseOffset(String text) {
        //The number of the colons indicates the length of the expression.
        String tokens[] = OFFSET_SEPARATOR_PATTERN.split(text);
        // Pattern.split drops trailing empty strings, so '7:' gives one token and ':' alone gives
        // none and is rejected here; an empty text gives one empty token, which parseInt rejects
        // with NumberFormatException.
        if (tokens.length < 1 || tokens.length > 3) {
            throw new HyperonRuntimeException("failed to parse job window configuration, token: '" + text + "'");
        }

        long sum = 0;
        // Hours come first and each later token is worth 60 times less. Example: 7:05:05 gives
        // 7*3,600,000 + 5*60,000 + 5*1,000 = 25,505,000 ms.
        long magnitude = ONE_THOUSAND * SIXTY * SIXTY;
        for (String token : tokens) {
            // No range check: 0:90 gives 5,400,000 ms, the same as 1:30.
            final int val = Integer.parseInt(token.trim());
            sum += val * magnitude;
            magnitude /= SIXTY;
        }

        return sum;
    }

    /**
     * Parse the configuration string. Expected format: <br/>
     * <code>day [from] - [to]</code><br/>
     * <code>day = [ mon, tue, wed, thu, fri, sat, sun, pn, wt, sr, cz, pt, sb, nd, nie, poniedzialek, wtorek, sroda, czwartek, piatek,  sobota, niedziela ]</code><br/>
     * <code>from = time offset</code><br/>
     * <code>to = time offset</code><br/>
     * <code>time offset = 0-23 : 0-59 [:0-59] - 'h[:mm[:ss]]'</code><br/>
     * <code></code><br/><br/><p/>
     *
     *
     * @param text the format: <code>sun, fri	, sat  13:23 -23:20:12<code>
     * @return job window
     * @throws HyperonRuntimeException parse error, unknown day or number format exception
     */
    public static List<JobWindow> parse(String text) {

        final Matcher matcher = CONF_PATTERN_2.matcher(text);
        if (!matcher.matches() || matcher.groupCount() != 3) {
            throw new HyperonRuntimeException("failed to parse job window configuration: '" + text + "'");
        }

        String daysTxt = matcher.group(1).trim();
        //Get the times associated with the day of week. Should be in the format: h[:m[:s]]
        String from = matcher.group(2).trim();
        String to = matcher.group(3).trim();

        Set<JobDay> days = parseDays(daysTxt);

        //Parse the 'from hour/3' values (configuration element cold be in the format with one, two or three elements).
        long offsetFromMillis = parseOffset(from);
        long offsetToMillis = parseOffset(to);

        // One window per day, all sharing the same offsets; EnumSet iterates in declaration order,
        // so the list runs Monday first. A day list that negates everything gives an empty list.
        List<JobWindow> windows = new ArrayList<JobWindow>(days.size());

        for (JobDay jobDay : days) {
            windows.add(new JobWindow(jobDay, offsetFromMillis, offsetToMillis));
        }
        return windows;
    }

    /**
     * Parse string with comma separated weekday names or abbreviations. Recognisable statements are defined in the <code>JobDay</code> enum values.
     *
     * @param days string like:
     *
     * <code>
     *  sun, mo, we  , fr,mon
     * </code>
     * <p/>
     * any unparsable token forces <code>HyperonRuntimeException</code>.
     *
     * @return parsed <code>JobDay.values()</code>
     *
     * @throws HyperonRuntimeException
     * @see JobDay
     */
    public static Set<JobDay> parseDays(String days) {
        EnumSet<JobDay> set = EnumSet.noneOf(JobDay.class);
        for (String token : days.split(",")) {
            //Remove the whitespaces.
            token = token.trim();

            // '*' replaces the set with all days and discards earlier tokens; tokens apply left to
            // right, so '*, -sat' excludes Saturday but '-sat, *' does not.
            if (token.equals("*")) {
                set = EnumSet.allOf(JobDay.class);
            } else {
                boolean negation = false;
                // A leading '-' removes the day; removing one not yet added has no effect.
                if (token.startsWith("-")) {
                    negation = true;
                    token = token.substring(1).trim();
                }
                final JobDay jobDay = JobDay.get(token);

                // Also reached for an empty token between commas, as in 'mon,,fri'; a trailing
                // comma is dropped by split.
                if (jobDay == null) {
                    throw new HyperonRuntimeException("failed to parse job window - unknown day: " + token);
                }
                if (negation) {
                    set.remove(jobDay);
                } else {
                    set.add(jobDay);
                }
            }
        }
        return set;
    }


    /**
     * Check if this window <i>contains</i> the given <code>date</code> argument.<br/><br/><p/>
     *
     * To be <i>in</i> means the week day extracted from the given <code>date<code> has been located between the constants offset defined for the same week day.<p/>
     *
     * Recognises time as a <code>Date</code> with time magniture
     *
     * @param date checked date time
     * @return true if the given date is contained (the equals are also taken into account) by this window or false in any other case
     */
    public boolean contains(Date date) {
        //Check if the days has matched.
        if (getDayOfWeek(date) == this.day) {
            //Get the offset (in milliseconds) <b>from</b> the midnight.
            final Date beginningOfDay = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
            // Offset since local midnight in the default time zone. Both ends are inclusive, and a
            // window whose from exceeds its to contains no time, so it cannot span midnight.
            long midNightTime = (date.getTime() - beginningOfDay.getTime());
            //Return the offset between the offset limits with respect to the beginning and the limits itself.
            return this.offsetFromMillis <= midNightTime && midNightTime <= this.offsetToMillis;

        }
        //...or return false when in other case.
        return false;
    }

    private JobDay getDayOfWeek(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Calendar numbers Sunday 1 to Saturday 7. Subtracting one maps Monday 2 to JobDay 1, and
        // Sunday is sent to 7 separately.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return JobDay.SUNDAY;
            default:
                return JobDay.get(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        }
    }


    public JobDay getDay() {
        return day;
    }

    public long getOffsetFromMillis() {
        return offsetFromMillis;
    }

    public long getOffsetToMillis() {
        return offsetToMillis;
    }

    /**
     * Format offset value the same format as:
     * <code>23:40</code>,
     * <code>11:07</code>,
     * <code>00:07</code>,
     * <code>07:05:05</code>
     *
     * @param offset time offset in milliseconds
     * @return formatted time string
     */
    public static String formatOffset(long offset) {

        // Example: 25,505,000 ms gives 25,505 s, then 5 s, 5 min and 7 h, formatted 07:05:05.
        // Leftover milliseconds are dropped, and seconds are left out when zero, so 13:23 formats
        // back as 13:23.
        offset = offset / ONE_THOUSAND;
        long seconds = offset % SIXTY;
        offset = offset / SIXTY;
        long minutes = offset % SIXTY;
        offset = offset / SIXTY;
        long hours = offset % SIXTY;

        StringBuilder sb = new StringBuilder();
        sb.append(pad2(hours)).append(":").append(pad2(minutes));
        if (seconds > 0) {
            sb.append(":").append(pad2(seconds));
        }
        return sb.toString();
    }

    private static String pad2(long value) {
        if (value < TEN) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.day).append(" ").append(formatOffset(offsetFromMillis)).append(
                " - ").append(formatOffset(offsetToMillis)).toString();
    }

    @Override
    public int hashCode() {
        int result = this.day != null ? this.day .hashCode() : 0;
        // Uses the same three fields as equals, folding each long's high and low halves together.
        result = 31 * result + (int) (this.offsetFromMillis ^ (this.offsetFromMillis >>> 32));
        result = 31 * result + (int) (this.offsetToMillis ^ (this.offsetToMillis >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JobWindow)) {
            return false;
        }

        JobWindow jobWindow = (JobWindow) o;
        return this.day == jobWindow.day && this.offsetFromMillis == jobWindow.offsetFromMillis && this.offsetToMillis == jobWindow.offsetToMillis;
    }
}
