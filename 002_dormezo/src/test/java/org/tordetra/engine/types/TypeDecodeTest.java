/*
 * Tests how NumberType, IntegerType, BooleanType and DateType decode text and convert values, and
 * that text they can't read is refused with IllegalArgumentException.
 */
package org.tordetra.engine.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.types.bool.BooleanType;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.number.NumberType;

public class TypeDecodeTest {

    @Test
    public void numberAcceptsCommaDotAndExponent() {
        NumberType type = new NumberType();
        assertEquals(0, new BigDecimal("12.5").compareTo(type.decode("12,5").getBigDecimal()));
        // Surrounding spaces are trimmed and an exponent is read, so 1.5E3 gives 1500.
        assertEquals(0, new BigDecimal("1500").compareTo(type.decode(" 1.5E3 ").getBigDecimal()));
        // The text form is plain notation, 1500 rather than 1.5E3.
        assertEquals("1500", type.decode("1.5E3").getString());
        // Blank text decodes to a holder with a null value instead of being refused.
        assertNull(type.decode("  ").getValue());
        // A delta of 0.0 requires 0.1 to come back exactly as a double.
        assertEquals(0.1, type.convert(0.1d).getDouble(), 0.0);
        refused(type, "12a");
    }

    @Test
    public void integerConvertsOnlyWholeNumbers() {
        IntegerType type = new IntegerType();
        assertEquals(Long.valueOf(42), type.decode("42").getValue());
        // 3.00 has no fraction, so it becomes Long 3; 2.5 by decode and 3.5 by convert are
        // refused.
        assertEquals(Long.valueOf(3), type.convert(new NumberHolder(new BigDecimal("3.00"))).getValue());
        refused(type, "2.5");
        try {
            type.convert(new BigDecimal("3.5"));
            fail();
        } catch (IllegalArgumentException expected) {
            // a fraction is not dropped silently
        }
    }

    @Test
    public void booleanReadsWordsAndRefusesOthers() {
        BooleanType type = new BooleanType();
        // Words are read regardless of case, and digits too: Yes and 1 are true, F is false.
        assertTrue(type.decode("Yes").booleanValue());
        assertTrue(type.decode("1").booleanValue());
        assertFalse(type.decode("F").booleanValue());
        refused(type, "maybe");
    }

    @Test
    public void dateIsStrictAndKeepsItsPrecisionAsText() {
        DateType type = new DateType();
        Date day = new GregorianCalendar(2020, Calendar.MARCH, 1).getTime();
        Date time = new GregorianCalendar(2020, Calendar.MARCH, 1, 10, 15, 30).getTime();

        assertEquals(day, type.decode("2020-03-01").getDate());
        assertEquals(day, type.decode("01.03.2020").getDate());
        assertEquals(time, type.decode("2020-03-01T10:15:30").getDate());
        // Midnight prints as a date only. Any other time adds hours, minutes and seconds, and that
        // text decodes back to the same Date.
        assertEquals("2020-03-01", new DateHolder(day).getString());
        assertEquals("2020-03-01 10:15:30", new DateHolder(time).getString());
        assertEquals(time, type.decode(new DateHolder(time).getString()).getDate());
        // A day that doesn't exist is refused, not rolled over into March.
        refused(type, "2020-02-30");
        // A time cut short after the hour is refused.
        refused(type, "2020-03-01 10");
    }

    /**
     * Passes only on IllegalArgumentException; the failure message shows the text that was
     * decoded.
     */
    private static void refused(Type<?> type, String text) {
        try {
            type.decode(text);
            fail("decoded: " + text);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
