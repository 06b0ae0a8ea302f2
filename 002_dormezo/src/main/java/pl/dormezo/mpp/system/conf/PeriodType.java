/*
 * Names the three calendar units a Period can span and maps a single letter to one of them.
 */
package pl.dormezo.mpp.system.conf;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public enum PeriodType {
    YEAR, MONTH, DAY;

    public static PeriodType get(char c) {
        // Matching is case-insensitive, and both 'Y' and 'R' give YEAR; any other letter throws.
        switch (Character.toUpperCase(c)) {
            case 'Y':
                return YEAR;
            case 'R':
                return YEAR;
            case 'M':
                return MONTH;
            case 'D':
                return DAY;
            default:
                throw new HyperonRuntimeException("Illegal char to create PeriodType: " + c);
        }
    }
}
