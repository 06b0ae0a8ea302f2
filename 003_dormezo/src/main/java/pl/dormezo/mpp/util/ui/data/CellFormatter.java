/*
 * Shortens long cell text: text longer than the limit is replaced by its size in brackets,
 * followed by as much of the text as still fits.
 */
package pl.dormezo.mpp.util.ui.data;

import java.util.Locale;

public class CellFormatter {
    private final int limit;

    public CellFormatter(int limit) {
        this.limit = limit;
    }

    public boolean shouldFormat(String text) {
        return text != null && text.length() > limit;
    }

    /**
     * Call only when shouldFormat is true, so the text is non-null and longer than the limit. With
     * limit 20 and 2048 characters, the prefix "[2.00 KB] " takes 10, leaving 10, so 7 characters
     * plus "..." follow.
     */
    public String format(String text) {
        int len = text.length();
        StringBuilder buf = new StringBuilder(limit);
        buf.append('[').append(formatSize(len)).append("] ");
        buf.append(trunc(text, limit - buf.length())); // the text gets whatever room is left within the limit
        return buf.toString();
    }

    private String formatSize(int size) {
        if (size < 1024) {
            return size + " B";
        }

        return String.format(Locale.ENGLISH, "%.2f KB", size / 1024.); // always two decimals, e.g. 1.00 KB
    }

    private String trunc(String s, int maxlen) {
        return s.length() <= maxlen ? s : (s.substring(0, maxlen - 3) + "...");
    }
}
