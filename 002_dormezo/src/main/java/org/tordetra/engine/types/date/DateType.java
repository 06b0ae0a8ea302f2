/*
 * Converts between text, other values and DateHolder for the engine's "date" type. decode trims
 * the text, turns 'T' into a space and tries the PATTERNS in order through parse, which demands an
 * exact length and a complete, non-lenient match; the first pattern that fits wins. format goes
 * the other way, picking the shortest of DAY, SECONDS and MILLIS that keeps every nonzero time
 * field. Both take their formats from SimpleDateFormatPool, so each thread works on its own
 * instances.
 */
package org.tordetra.engine.types.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;

/**
 * The date type. Text is read strictly in one of the forms "yyyy-MM-dd", "yyyy-MM-dd HH:mm",
 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS" (a 'T' may stand for the space), "yyyy/MM/dd"
 * or "dd.MM.yyyy"; "2020-02-30" is refused.
 */
public class DateType implements Type<DateHolder> {

    static final String DAY = "yyyy-MM-dd";
    static final String SECONDS = "yyyy-MM-dd HH:mm:ss";
    static final String MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Patterns are tried in this order, but parse compares lengths first, so only patterns as long
     * as the text are parsed; the three ten-character forms are told apart by their separators.
     */
    private static final String[] PATTERNS = {
            MILLIS, SECONDS, "yyyy-MM-dd HH:mm", DAY, "yyyy/MM/dd", "dd.MM.yyyy"
    };

    @Override
    public String getName() {
        return "date";
    }

    @Override
    public DateHolder decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new DateHolder(null);
        }
        // Every 'T' becomes a space, so "2020-01-01T10:00" has length 16 and is read with
        // "yyyy-MM-dd HH:mm".
        String normalized = text.trim().replace('T', ' ');
        for (String pattern : PATTERNS) {
            Date date = parse(normalized, pattern);
            if (date != null) {
                return new DateHolder(date);
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    private static Date parse(String text, String pattern) {
        // the text must have the pattern's length, so "2020-01-01 10:00" is not read as a day
        if (text.length() != pattern.length()) {
            return null;
        }
        SimpleDateFormat sdf = SimpleDateFormatPool.get(pattern);
        // Non-lenient parsing refuses out-of-range fields such as month 13 or 30 February; the
        // setting stays on the thread's pooled instance.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text, pos);
        // The parse must also end at the last character; a partial match gives null so the next
        // pattern is tried.
        return date != null && pos.getIndex() == text.length() ? date : null;
    }

    @Override
    public String encode(DateHolder holder) {
        return holder.getString();
    }

    static String format(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String pattern;
        // Example: 10:00:00.000 has no milliseconds but a nonzero hour, so it prints as
        // "2020-01-01 10:00:00", while midnight prints as the day alone; fields are read in the
        // default time zone of Calendar.getInstance.
        if (cal.get(Calendar.MILLISECOND) != 0) {
            pattern = MILLIS;
        } else if (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0) {
            pattern = SECONDS;
        } else {
            pattern = DAY;
        }
        return SimpleDateFormatPool.get(pattern).format(date);
    }

    @Override
    public DateHolder convert(Object obj) {
        if (obj == null) {
            return new DateHolder(null);
        }
        // A DateHolder comes back as is, not copied; other holders go through getDate, and text
        // through decode, so blank text yields an empty holder.
        if (obj instanceof DateHolder) {
            return (DateHolder) obj;
        }
        if (obj instanceof Date) {
            return new DateHolder((Date) obj);
        }
        if (obj instanceof Calendar) {
            return new DateHolder(((Calendar) obj).getTime());
        }
        if (obj instanceof String) {
            return decode((String) obj);
        }
        if (obj instanceof ValueHolder) {
            return new DateHolder(((ValueHolder) obj).getDate());
        }
        throw new IllegalArgumentException("cannot convert " + obj.getClass().getName() + " to date: " + obj);
    }

    @Override
    public DateHolder[] newArray(int size) {
        return new DateHolder[size];
    }
}
