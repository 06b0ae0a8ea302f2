/*
 * Checks that LicenseDateCalculator.isActive counts the licence period in whole days: any hour of
 * the first and the last day is inside, and an open end never expires.
 */
package pl.dormezo.hyperon.runtime.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class LicenseDateCalculatorTest {

    /**
     * Calendar months start at 0, hence month - 1; clear resets the fields so minutes, seconds and
     * milliseconds are zero.
     */
    private static Date date(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTime();
    }

    @Test
    public void licenceIsActiveFromItsFirstToItsLastDayIncluded() {
        Date from = date(2024, 1, 10, 0);
        Date to = date(2024, 1, 20, 0);
        assertTrue(LicenseDateCalculator.isActive(from, to, date(2024, 1, 10, 8)));
        // 23:00 on the last day is still active although it is after that day's midnight, so the
        // end is compared by day, not by instant.
        assertTrue(LicenseDateCalculator.isActive(from, to, date(2024, 1, 20, 23)));
        assertFalse(LicenseDateCalculator.isActive(from, to, date(2024, 1, 9, 23)));
        // Midnight of the following day is already outside.
        assertFalse(LicenseDateCalculator.isActive(from, to, date(2024, 1, 21, 0)));
    }

    @Test
    public void licenceWithoutEndDateDoesNotEndButStillStarts() {
        Date from = date(2024, 1, 10, 0);
        assertTrue(LicenseDateCalculator.isActive(from, null, date(2099, 1, 1, 0)));
        // A null end does not lift the start: a day before it is still inactive.
        assertFalse(LicenseDateCalculator.isActive(from, null, date(2024, 1, 9, 0)));
    }
}
