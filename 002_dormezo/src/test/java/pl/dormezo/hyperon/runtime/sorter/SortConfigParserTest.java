/*
 * Checks SortConfigParser, whose configuration is a comma-separated list of output level codes,
 * each optionally followed by a direction word. validate reports errors, and parse turns valid
 * text into sort items in the order written.
 */
package pl.dormezo.hyperon.runtime.sorter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortConfigParserTest {

    private static final List<String> OUTPUT = Arrays.asList("age", "premium", "fee");

    @Test
    public void validConfigurationGivesKeysInOrder() {
        SortConfigParser parser = new SortConfigParser("premium DESC, age", OUTPUT);
        assertTrue(parser.validate().isSuccess());
        List<SortConfigParser.SortItem> items = parser.parse();
        assertEquals(2, items.size());
        // "premium" is at index 1 of OUTPUT, so the first key sorts by that output column,
        // descending.
        assertEquals(1, items.get(0).getOutputIndex());
        assertTrue(items.get(0).isDescending());
        assertEquals("age", items.get(1).getLevelCode());
        assertFalse(items.get(1).isDescending());
    }

    @Test
    public void wrongConfigurationsFailValidation() {
        // Rejected are an unknown code, a repeated key, an unknown direction, a trailing comma,
        // and a word after the direction; the text is the failure message.
        for (String config : new String[]{"salary", "age, age desc", "age up", "age,", "age desc fee"}) {
            assertFalse(config, new SortConfigParser(config, OUTPUT).validate().isSuccess());
        }
    }
}
