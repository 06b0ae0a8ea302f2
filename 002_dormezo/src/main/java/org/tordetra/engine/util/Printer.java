/*
 * Renders an iterable as a heading with its element count and a numbered line per element, using
 * the platform line separator from Separator. print walks the whole iterable to count it, formats
 * elements through format, and adds a summary line for the elements past the limit.
 */
package org.tordetra.engine.util;

import java.util.Map;
import java.util.function.Function;

/**
 * Prints collections for logs and reports, one element a line:
 * <pre>
 * title (3):
 *   1. first
 *   2. second
 *   3. third
 * </pre>
 * The text starts with a line separator, so it can be appended to a line already begun.
 */
public final class Printer {

    private static final String INDENT = "  ";

    private Printer() {
    }

    /**
     * No limit and default element formatting.
     */
    public static String print(Iterable<?> items, String title) {
        return print(items, title, 0, null);
    }

    /**
     * @param items     elements to print, a null collection prints as "null"
     * @param title     heading line
     * @param max       at most this many elements are printed, followed by a line counting the
     *                  rest; 0 or less prints them all
     * @param formatter turns an element into text; null uses the element's toString, and a map
     *                  entry prints as "key : value"
     */
    public static String print(Iterable<?> items, String title, int max, Function<Object, String> formatter) {
        String nl = Separator.DEFAULT.getValue();
        StringBuilder sb = new StringBuilder();
        sb.append(nl).append(title);

        if (items == null) {
            return sb.append(" : null").append(nl).toString();
        }

        int count = 0;
        // The lines are gathered apart because the heading needs the total count, known only after
        // the loop; elements beyond max are still counted but not formatted.
        StringBuilder body = new StringBuilder();
        for (Object item : items) {
            count++;
            if (max <= 0 || count <= max) {
                body.append(INDENT).append(count).append(". ").append(format(item, formatter)).append(nl);
            }
        }

        sb.append(" (").append(count).append("):").append(nl).append(body);
        if (max > 0 && count > max) {
            sb.append(INDENT).append("... ").append(count - max).append(" more").append(nl);
        }
        return sb.toString();
    }

    private static String format(Object item, Function<Object, String> formatter) {
        if (formatter != null) {
            // A given formatter takes precedence, map entries included; a null element reaches it
            // unchanged.
            return formatter.apply(item);
        }
        if (item instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
            return e.getKey() + " : " + e.getValue();
        }
        return String.valueOf(item);
    }
}
