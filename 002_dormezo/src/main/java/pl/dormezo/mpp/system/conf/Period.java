/*
 * Holds a count of years, months or days and subtracts it from a date. It is built either directly
 * or by parsing text such as "6 m", where the letter is turned into a PeriodType. before then
 * shifts a date back by that many calendar units.
 */
package pl.dormezo.mpp.system.conf;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class Period {
    private PeriodType type;
    private int value;

    public Period(PeriodType type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Accepts optional whitespace, one or more digits and one letter: "12 M" gives value 12 and
     * MONTH, and "1r" gives YEAR through PeriodType.get. Text such as "1.5d" or "-2d" does not
     * match and throws.
     */
    public Period(String string) {
        Matcher m = CONF_PATTERN.matcher(string);
        if (m.matches() && m.groupCount() == 2) {
            // A digit run beyond int range makes parseInt throw NumberFormatException.
            value = Integer.parseInt(m.group(1).trim());
            type = PeriodType.get(m.group(2).charAt(0));
        } else {
            throw new HyperonRuntimeException("Illegal Period format: " + string);
        }
    }

    public PeriodType getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Zwraca datę będącą period przed date
     */
    public Date before(Date date) {
        switch (type) {
            case YEAR:
                return sub(date, value, Calendar.YEAR);
            case MONTH:
                return sub(date, value, Calendar.MONTH);
            case DAY:
                return sub(date, value, Calendar.DATE);
            default:
                throw new HyperonIllegalStateException("Not supported enum: " + type);
        }
    }

    /**
     * Uses calendar arithmetic in the default time zone, so month steps clamp to the month's
     * length: 31 March minus one month gives the last day of February.
     */
    private static Date sub(Date date, int amount, int field) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        gc.add(field, -amount);
        return gc.getTime();
    }

    @Override
    public String toString() {
        return value + " " + type;
    }

    private static final Pattern CONF_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*([yYrRmMdD])\\s*$");

}
