/*
 * Maps payment frequencies to yearly counts and tells whether a month of the policy falls on a
 * payment.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

/**
 * How often a regular payment is made: XP_n means n times a year, the first in month 0; XP_0 is
 * paid once, in month 0.
 */
public enum Frequency {
    XP_0(0),
    XP_1(1),
    XP_2(2),
    XP_4(4),
    XP_12(12);

    private final int timesPerYear;

    Frequency(int timesPerYear) {
        this.timesPerYear = timesPerYear;
    }

    public int getTimesPerYear() {
        return timesPerYear;
    }

    /**
     * @param month month of the policy, from 0
     */
    public boolean isDue(int month) {
        // XP_0 is checked first, because 12 / 0 below would throw ArithmeticException.
        if (timesPerYear == 0) {
            return month == 0;
        }
        // The interval in months is 12 / timesPerYear: XP_4 gives 3, so months 0, 3, 6, 9 and 12
        // are due, and XP_12 gives 1, so every month is due.
        return month % (12 / timesPerYear) == 0;
    }

    /**
     * @return the constant of this name, or defaultValue for a null, blank or unknown name
     */
    public static Frequency valueOf(String name, Frequency defaultValue) {
        if (name != null) {
            for (Frequency f : values()) {
                // The match is case-sensitive after trimming, so "xp_12" falls back to the default
                // while " XP_12 " matches.
                if (f.name().equals(name.trim())) {
                    return f;
                }
            }
        }
        return defaultValue;
    }
}
