/*
 * Tests how ValueHolder compares values across holder kinds, and which conversions its getters
 * allow and which they refuse with GettingWrongTypeException.
 */
package org.tordetra.engine.core.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;
import org.tordetra.engine.core.output.GettingWrongTypeException;
import org.tordetra.engine.types.bool.BooleanHolder;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.string.StringHolder;

public class ValueHolderTest {

    @Test
    public void comparesNumbersAcrossKindsAndNullsFirst() {
        // Comparison is numeric across IntegerHolder and NumberHolder and ignores scale: 2 equals
        // 2.00.
        assertEquals(0, new IntegerHolder(2L).compareTo(new NumberHolder(new BigDecimal("2.00"))));
        assertTrue(new NumberHolder(new BigDecimal("1.5")).compareTo(new IntegerHolder(2L)) < 0);
        // A null value sorts before any text, and two nulls are equal.
        assertTrue(new StringHolder(null).compareTo(new StringHolder("a")) < 0);
        assertEquals(0, new StringHolder(null).compareTo(new StringHolder(null)));
        assertTrue(new StringHolder("b").compareTo(new StringHolder("a")) > 0);
    }

    @Test
    public void stringConvertsToTheOtherTypes() {
        // A comma is accepted as the decimal separator.
        assertEquals(0, new BigDecimal("12.5").compareTo(new StringHolder("12,5").getBigDecimal()));
        assertEquals(Integer.valueOf(7), new StringHolder("7").getInteger());
        assertEquals(Boolean.TRUE, new StringHolder("true").getBoolean());
        assertEquals(0, new BigDecimal("3.7").compareTo(new NumberHolder(new BigDecimal("3.7")).getBigDecimal()));
        // intValue truncates 3.7 to 3, whereas getInteger refuses a value that doesn't fit.
        assertEquals(3, new NumberHolder(new BigDecimal("3.7")).intValue());
    }

    @Test
    public void impossibleConversionsThrowWrongType() {
        wrongType(() -> new StringHolder("abc").getBigDecimal());
        wrongType(() -> new DateHolder(new Date()).getBigDecimal());
        wrongType(() -> new BooleanHolder(true).getDate());
        // Long.MAX_VALUE is beyond the int range, so getInteger refuses it instead of truncating.
        wrongType(() -> new IntegerHolder(Long.MAX_VALUE).getInteger());
    }

    @Test
    public void numberOutsideTheIntRangeIsNotReadAsAnInteger() {
        // 3000000000 exceeds 2147483647, the largest int.
        wrongType(() -> new NumberHolder(new BigDecimal("3000000000")).getInteger());
    }

    /**
     * Passes only on GettingWrongTypeException. A normal return reaches fail, and any other
     * exception escapes and fails the test.
     */
    private static void wrongType(Runnable r) {
        try {
            r.run();
            fail();
        } catch (GettingWrongTypeException expected) {
            // refused
        }
    }
}
