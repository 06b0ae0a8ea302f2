/*
 * Converts between stored entry rows and logical level arrays, and builds JDBC placeholder lists.
 * The methods are independent of one another and keep no state.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for parameter entry rows and the SQL built around them. A parameter entry is stored in
 * the columns level1..level8; the levels from the eighth on (the vararg levels) share the last
 * column, separated by ';'.
 */
public class MpHelper {

    /** Number of levels stored in columns of their own. */
    private static final int FIXED_LEVELS = 7;
    private static final String VARARG_SEPARATOR = ";";

    /**
     * @return count comma-separated JDBC placeholders, e.g. 3 gives "?,?,?"
     */
    public String createInListPattern(int count) {
        // The capacity is the exact result length, 2n-1. A count of 0 or below gives an empty
        // string, because the loop never runs.
        StringBuilder sb = new StringBuilder(Math.max(0, count * 2 - 1));
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * @return a copy of the row with exactly length cells: missing cells are null, extra cells are
     *         dropped
     */
    public String[] ensureLength(String[] row, int length) {
        if (row == null) {
            return new String[length];
        }
        // Arrays.copyOf pads with null or cuts off, so {"a","b"} with length 4 gives
        // {"a","b",null,null}; a null row gives length nulls.
        return Arrays.copyOf(row, length);
    }

    /**
     * Turns a stored row into the parameter's logical levels: the first seven cells as they are,
     * then each further cell split on ';'. For example {"a",..,"g","x;y;z"} gives ten levels ending
     * in "x","y","z". Rows shorter than eight cells are returned as copies.
     */
    public String[] normalize(String[] row) {
        if (row.length <= FIXED_LEVELS) {
            return row.clone();
        }
        List<String> levels = new ArrayList<>(Arrays.asList(row).subList(0, FIXED_LEVELS));
        for (int i = FIXED_LEVELS; i < row.length; i++) {
            String cell = row[i];
            if (cell == null) {
                levels.add(null);
            } else {
                // Limit -1 keeps trailing empty parts, so "x;;" gives the three levels "x", "", ""
                // and the level count is kept. A null cell stays one null level.
                levels.addAll(Arrays.asList(cell.split(VARARG_SEPARATOR, -1)));
            }
        }
        return levels.toArray(new String[0]);
    }
}
