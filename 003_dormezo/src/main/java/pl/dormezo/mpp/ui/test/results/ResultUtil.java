/*
 * Renders result values as display text, for example when the grid filter compares rendered
 * values. valueToString never returns null: a null value, or a null produced by holder formatting,
 * becomes "null". The order of the checks matters: ValueHolder[] is tested before Object[] because
 * it is also an Object[], and Timestamp is tested before Date because it extends Date.
 */
package pl.dormezo.mpp.ui.test.results;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.mpp.utils.DateUtil;

/**
 * Utility class for rendering result values.
 *
 *
 */
public class ResultUtil {

    public static String valueToString(Object value) {
        String str = convertToString(value);
        // formatHolder returns null for a null holder, and this line turns that into "null".
        return str != null ? str : "null";
    }

    private static String convertToString(Object value) {
        // For example, holders whose strings are "a" and "b" give "[a, b]". A null element is
        // appended as "null".
        if(value instanceof ValueHolder[]) return formatHolderArray((ValueHolder[]) value);
        // Other arrays use each element's own toString, so holders nested inside them are not
        // formatted through getString.
        if(value instanceof Object[]) return Arrays.toString((Object[]) value);
        if(value instanceof ValueHolder) return formatHolder((ValueHolder) value);
        if(value instanceof Timestamp) return DateUtil.printTimestamp((Timestamp) value);
        if(value instanceof Date) return DateUtil.printDate((Date) value);
        return Objects.toString(value, "null");
    }

    private static String formatHolderArray(ValueHolder[] array) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < array.length; i++) {
            if(i > 0) {
                sb.append(", ");
            }
            sb.append(formatHolder(array[i]));
        }
        sb.append(']');
        return sb.toString();
    }

    private static String formatHolder(ValueHolder h) {
        return h != null ? h.getString() : null;
    }
}
