/*
 * Checks how a row of holder-wrapped cells is read, by level name through an index map or by
 * position. The typed getters unwrap the holders, refuse to read an array cell as a single value
 * or a single cell as an array, and reject unknown names. The tests then wrap rows in a
 * ParamValueImpl, whose name-only getters read its first row, iterate over all of its rows, and
 * render its rows as text with ParamValueUtil. The row helper gives every row the same four named
 * levels, so names and positions 0 to 3 always line up.
 */
package org.tordetra.engine.core.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.number.NumberHolder;
import org.tordetra.engine.types.string.StringHolder;

import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.ParamValueUtil;

public class MultiValueTest {

    /**
     * Builds a four-cell row whose index maps each level name to its position. The LinkedHashMap
     * keeps insertion order, which is the order getKeys is expected to return. The last cell is an
     * array of string holders, one per vararg, so row("a", 5, "1.5", "t1", "t2") has a two-element
     * array at position 3.
     */
    private static MultiValue row(String name, long priority, String factor, String... tables) {
        Map<String, Integer> index = new LinkedHashMap<>();
        index.put("name", 0);
        index.put("priority", 1);
        index.put("factor", 2);
        index.put("tables", 3);
        StringHolder[] array = new StringHolder[tables.length];
        for (int i = 0; i < tables.length; i++) {
            array[i] = new StringHolder(tables[i]);
        }
        // The factor is passed as text to the BigDecimal constructor, so its scale is kept.
        // BigDecimal.equals compares scale, so "1.5" only matches a value built the same way.
        return new MultiValue(new Object[]{new StringHolder(name), new IntegerHolder(priority),
                new NumberHolder(new BigDecimal(factor)), array}, index);
    }

    @Test
    public void readsCellsByNameAndIndex() {
        MultiValue mv = row("a", 5, "1.5", "t1", "t2");

        assertEquals("a", mv.getString("name"));
        assertEquals(Integer.valueOf(5), mv.getInteger("priority"));
        assertEquals(new BigDecimal("1.5"), mv.getBigDecimal(2));
        // The priority holder was built from a long, so the untyped get returns a Long, while
        // getInteger above converts the same cell to an Integer.
        assertEquals(Long.valueOf(5), mv.get(1));
        assertArrayEquals(new String[]{"t1", "t2"}, mv.getStringArray("tables"));
        // unwrap turns the array cell into an Object[] of plain strings, not holders.
        assertArrayEquals(new Object[]{"t1", "t2"}, (Object[]) mv.unwrap()[3]);
        assertEquals(Arrays.asList("name", "priority", "factor", "tables"), mv.getKeys());
    }

    @Test
    public void singleAndArrayCellsAreNotInterchangeable() {
        MultiValue mv = row("a", 5, "1.5", "t1");
        try {
            mv.getString("tables");
            // fail is reached only if the getter returned instead of throwing, so each try block
            // tests exactly one refused read.
            fail();
        } catch (GettingWrongTypeException expected) {
            // an array is not a single value
        }
        try {
            mv.getArray("name");
            fail();
        } catch (GettingWrongTypeException expected) {
            // a single value is not an array
        }
        try {
            mv.getString("missing");
            fail();
        } catch (IllegalArgumentException expected) {
            // unknown level name
        }
    }

    @Test
    public void paramValueReadsItsFirstRowAndIteratesRows() {
        // Two rows whose factors differ. The name-only getBigDecimal below must read the first
        // row, giving 0.5 and not 2.
        ParamValue pv = new ParamValueImpl(new MultiValue[]{row("a", 1, "0.5"), row("b", 2, "2")});

        assertEquals(new BigDecimal("0.5"), pv.getBigDecimal("factor"));
        int count = 0;
        for (MultiValue mv : pv) {
            // count++ passes the old value to row, so the first iterated row is compared with
            // row(0), the second with row(1), and so on. This checks that iteration order follows
            // the array order.
            assertEquals(pv.row(count++).getString(0), mv.getString("name"));
        }
        assertEquals(2, count);
        // With no rows there is no first row, and the no-argument getBigDecimal returns null
        // instead of throwing.
        assertNull(new ParamValueImpl(new MultiValue[0]).getBigDecimal());
    }

    @Test
    public void resultTextOfTestRunner() {
        // These rows are built without an index map, so they can only be read by position. An
        // empty holder array renders as nothing between delimiters, which gives "(1|x|)".
        ParamValue table = new ParamValueImpl(new MultiValue[]{
                new MultiValue(new Object[]{new IntegerHolder(1L), new StringHolder("x"), new ValueHolder[0]}),
                new MultiValue(new Object[]{new NumberHolder(new BigDecimal("2.5")), new StringHolder("y"), new ValueHolder[0]})});
        // A table of one row with one cell renders as the bare value, with no parentheses, so the
        // delimiter makes no difference to the result.
        ParamValue single = new ParamValueImpl(new MultiValue[]{new MultiValue(new Object[]{new NumberHolder(new BigDecimal("7"))})});

        assertEquals("(1|x|);(2.5|y|)", ParamValueUtil.stringParamValue(table, ColumnDelimiter.VERTICAL_BAR));
        assertEquals("7", ParamValueUtil.stringParamValue(single, ColumnDelimiter.COMMA));
    }

    @Test
    public void resultTextOfTestRunnerKeepsArrayValues() {
        ParamValue table = new ParamValueImpl(new MultiValue[]{
                new MultiValue(new Object[]{new StringHolder("a"), new ValueHolder[]{new StringHolder("x"), new StringHolder("y")}})});

        // An array cell renders in square brackets with commas inside, even though the columns are
        // separated by the vertical bar.
        assertEquals("(a|[x,y])", ParamValueUtil.stringParamValue(table, ColumnDelimiter.VERTICAL_BAR));
    }
}
