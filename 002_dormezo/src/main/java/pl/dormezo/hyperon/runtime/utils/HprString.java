/*
 * Pads text with trailing spaces to a fixed width for column-aligned output.
 */
package pl.dormezo.hyperon.runtime.utils;

/**
 * String helpers for fixed-width text output.
 */
public final class HprString {

    private HprString() {
    }

    /**
     * Pads the text with spaces on the right up to the width; longer text is returned as it is.
     */
    public static String alignLeft(String text, int width) {
        // String.valueOf turns a null text into "null", which is padded like any other text; a
        // width of zero or less returns the text unchanged.
        String s = String.valueOf(text);
        if (s.length() >= width) {
            return s;
        }
        StringBuilder sb = new StringBuilder(width).append(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
