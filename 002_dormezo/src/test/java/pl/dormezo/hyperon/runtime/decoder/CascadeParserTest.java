/*
 * Checks the two cascade parsers. The parameter parser takes a code with an optional [level], and
 * the function parser takes a code with an optional argument list and an optional [level]. Every
 * malformed text must end in a HyperonRuntimeException.
 */
package pl.dormezo.hyperon.runtime.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import pl.dormezo.hyperon.runtime.decoder.FunctionCascadeParser.FunctionCascade;
import pl.dormezo.hyperon.runtime.decoder.ParamCascadeParser.ParamCascade;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class CascadeParserTest {

    @Test
    public void parameterCascadeGivesCodeAndOptionalLevel() {
        // Surrounding spaces are trimmed, and without brackets the level is null.
        ParamCascade plain = new ParamCascadeParser().parse(" tariff.rate ");
        assertEquals("tariff.rate", plain.getParamCode());
        assertNull(plain.getLevel());
        ParamCascade withLevel = new ParamCascadeParser().parse("tariff.rate[premium]");
        assertEquals("tariff.rate", withLevel.getParamCode());
        assertEquals("premium", withLevel.getLevel());
    }

    @Test
    public void functionCascadeSplitsArgumentsOutsideQuotesAndParentheses() {
        // Arguments are split only at top-level commas, so the quoted 'a,b' keeps its quotes and
        // max(2, 3) stays whole; a space before [premium] is allowed.
        FunctionCascade f = new FunctionCascadeParser().parse("calc(1, 'a,b', max(2, 3)) [premium]");
        assertEquals("calc", f.getFunctionCode());
        assertEquals(Arrays.asList("1", "'a,b'", "max(2, 3)"), f.getArgs());
        assertEquals("premium", f.getLevel());
        // A bare code without parentheses is still a valid function cascade.
        assertEquals("calc", new FunctionCascadeParser().parse("calc").getFunctionCode());
    }

    @Test
    public void malformedCascadesAreRejected() {
        // The texts are empty, unclosed, with an empty argument, with an unclosed quote, and with
        // text after the closing parenthesis.
        for (String text : new String[]{"", "calc(1, 2", "calc(1,,2)", "calc('a)", "calc(1)x"}) {
            assertRejected(() -> new FunctionCascadeParser().parse(text), text);
        }
        // The texts are blank, with an unclosed bracket, with an empty level, and with text after
        // the closing bracket.
        for (String text : new String[]{" ", "rate[", "rate[]", "rate[a]b"}) {
            assertRejected(() -> new ParamCascadeParser().parse(text), text);
        }
    }

    private static void assertRejected(Runnable parse, String text) {
        try {
            parse.run();
            // The AssertionError from fail is not a HyperonRuntimeException, so it escapes the
            // catch below and fails the test.
            fail("accepted: '" + text + "'");
        } catch (HyperonRuntimeException expected) {
            // rejected as it should be
        }
    }
}
