package pl.dormezo.mpp.mp.service.job;

import java.util.Set;
import java.util.TreeSet;

/**
 * Enum represents days of the week.
 *
 */
public enum JobDay {
    MONDAY(1, "mo, mon, monday, pn, pon, poniedzialek"),
    TUESDAY(2, "tu, tue, tuesday, wt, wto, wtorek"),
    WEDNESDAY(3, "we, wed, wednesday, sr, sro, sroda"),
    THURSDAY(4, "th, thu, thursday, cz, czw, czwartek"),
    FRIDAY(5, "fr, fri, friday, pt, pia, piatek"),
    SATURDAY(6, "sa, sat, saturday, sb, sob, sobota"),
    SUNDAY(7, "su, sun, sunday, nd, nie, niedziela");;

    private int value;
    /**
     * Aliases for the weekdays, full and shorted names.
     */
    private transient Set<String> aliases;

    /**
     * Aliases are split on commas, trimmed and lower-cased, so lookups must lower-case too.
     */
    JobDay(int value, String aliasCodes) {
        this.value = value;
        this.aliases = new TreeSet<String>();
        for (String alias : aliasCodes.split(",")) {
            aliases.add(alias.trim().toLowerCase());
        }

    }

    public int getValue() {
        return value;
    }

    /**
     * Factory method. It allows to recognise a <code>JobDay</code> enum value by alias name.
     *
     * @param alias the alias name. Can not be empty, case insensitive.
     * @return associated with the given <code>alias</code> enum value or <code>null</code>
     */
    public static JobDay get(String alias) {
        for (JobDay jobDay : JobDay.values()) {
            // A null alias throws NullPointerException; an unknown one falls through to null.
            if (jobDay.aliases.contains(alias.toLowerCase())) {
                return jobDay;
            }
        }
        return null;
    }

    /**
     *
     * @param value - day of the week: 1 - monday, 7 - sunday. Values out of the range <1, 7> will have no effect.
     * @return <code>JobDay</code> or null
     */
    public static JobDay get(int value) {
        for (JobDay jobDay : JobDay.values()) {
            // Numbering runs Monday 1 to Sunday 7; anything else yields null.
            if (jobDay.value==value) {
                return jobDay;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Gives mon, tue and so on, which are themselves aliases, so get(toString()) returns the
        // same day.
        return name().substring(0, 3).toLowerCase();
    }
}
