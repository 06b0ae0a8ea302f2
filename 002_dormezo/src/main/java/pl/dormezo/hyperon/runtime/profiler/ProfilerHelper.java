/*
 * Renders profiler statistics as plain-text rows through a PrintWriter, escaping HTML special
 * characters in titles and keys so the output can sit inside a page.
 */
package pl.dormezo.hyperon.runtime.profiler;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes profiler statistics as a fixed-width text table, for pages that show it inside HTML
 * (keys are escaped).
 */
public final class ProfilerHelper {

    /**
     * Five right-aligned value columns come first, then the key left unpadded at the end, so long
     * SQL text does not shift the columns.
     */
    private static final String ROW = "%10s %12s %12s %10s %10s   %s";

    private ProfilerHelper() {
    }

    public static void writeln(PrintWriter writer, String text) {
        writer.println(escape(text));
    }

    /**
     * Writes the title, one row per statistic (count, total, average, minimum, maximum, key) and a
     * row with the sums.
     */
    public static void writeSummary(PrintWriter writer, List<ProfilerStat> stats, String title) {
        writer.println();
        writeln(writer, title);
        writer.println(String.format(ROW, "count", "total", "avg", "min", "max", "key"));
        // These are running sums for the closing row; average, minimum and maximum stay blank
        // there because they do not add up across keys.
        long count = 0;
        long total = 0;
        for (ProfilerStat s : stats) {
            writer.println(String.format(ROW, s.getCount(), s.getTotal(), String.format("%.2f", s.getAvg()),
                    s.getMin(), s.getMax(), escape(String.valueOf(s.getKey()))));
            count += s.getCount();
            total += s.getTotal();
        }
        // E.g. stats with counts 2 and 3 and totals 10 and 30 give a final row with 5, 40 and "(2
        // keys)".
        writer.println(String.format(ROW, count, total, "", "", "", "(" + stats.size() + " keys)"));
        writer.flush();
    }

    static String escape(String text) {
        // Null passes through as null, which println then prints as "null".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
