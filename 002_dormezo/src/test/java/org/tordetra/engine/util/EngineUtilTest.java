/*
 * Tests EngineUtil.split, LexicalHelper.getForms and the list text that Printer.print makes.
 */
package org.tordetra.engine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import pl.dormezo.mpp.utils.LexicalHelper;

public class EngineUtilTest {

    @Test
    public void splitKeepsEmptyTokensAndHonoursTheLimit() {
        // Empty tokens between and after delimiters are kept, but empty input gives no tokens at
        // all.
        assertArrayEquals(new String[]{"a", "", "b", ""}, EngineUtil.split("a,,b,", ','));
        assertArrayEquals(new String[0], EngineUtil.split("", ','));
        // A limit of 3 leaves the rest unsplit in the last token.
        assertArrayEquals(new String[]{"a", "b", "c/d"}, EngineUtil.split("a/b/c/d", '/', 3));
    }

    @Test
    public void lexicalFormsRepeatTheLastGivenForm() {
        // Three forms are returned in both cases. The last given form fills the missing ones, and
        // a fourth form stays joined to the third as c/d.
        assertArrayEquals(new String[]{"pistachio", "pumpkin", "pumpkin"}, LexicalHelper.getForms("pistachio/pumpkin"));
        assertArrayEquals(new String[]{"a", "b", "c/d"}, LexicalHelper.getForms("a/b/c/d"));
    }

    @Test
    public void printerCutsAtMaxAndCountsTheRest() {
        String nl = Separator.DEFAULT.getValue();
        String text = Printer.print(Arrays.asList("x", "y", "z"), "items", 2, o -> "<" + o + ">");

        // The text is a blank line, a header with the total count, items numbered up to the
        // maximum of 2, and then a count of the rest.
        assertEquals(nl + "items (3):" + nl + "  1. <x>" + nl + "  2. <y>" + nl + "  ... 1 more" + nl, text);
        // Without a maximum or a formatter, all three items print.
        assertTrue(Printer.print(Arrays.asList(1, 2, 3), "all").contains("  3. 3"));
    }
}
