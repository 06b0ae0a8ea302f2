/*
 * Checks FunctionArgumentDataType in two roles: mapping a Java class name to an argument type, and
 * decoding argument text into a value of that type.
 */
package pl.dormezo.mpp.domain.mp.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import pl.dormezo.mpp.mp.api.exception.MpException;

public class FunctionArgumentDataTypeTest {

    @Test
    public void classNamesGiveSimpleTypesOrASpecifiedClass() {
        assertEquals(FunctionArgumentDataType.DECIMAL, FunctionArgumentDataType.getByClassName("java.math.BigDecimal"));
        // A known simple class maps to its own type, another loadable class to SPECIFIED_CLASS,
        // and a class that cannot be found raises MpException.
        assertEquals(FunctionArgumentDataType.SPECIFIED_CLASS, FunctionArgumentDataType.getByClassName("java.util.ArrayList"));
        try {
            FunctionArgumentDataType.getByClassName("com.example.Missing");
            fail("an unknown class is reported");
        } catch (MpException expected) {
            // the caller then treats the argument as EXTERNAL_CLASS
        }
    }

    @Test
    public void simpleTypesDecodeTextAndRejectBadValues() {
        // Decoding trims the text and keeps the scale, so " 1.50 " gives 1.50; booleans ignore
        // case, and empty text gives null.
        assertEquals(new BigDecimal("1.50"), FunctionArgumentDataType.DECIMAL.decode(" 1.50 "));
        assertEquals(Boolean.FALSE, FunctionArgumentDataType.BOOLEAN.decode("FALSE"));
        assertNull(FunctionArgumentDataType.INTEGER.decode(""));
        try {
            // Month 13 is refused rather than rolled into the next year.
            FunctionArgumentDataType.DATE.decode("2020-13-01");
            fail("an impossible date is rejected");
        } catch (IllegalArgumentException expected) {
            // reported by the test invoker as a decoding error
        }
    }
}
