/*
 * Thin wrappers over commons-lang StringUtils for scripts, each passing null through as the
 * library does.
 */
package pl.dormezo.hyperon.runtime.rhino;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers for functions ("str"); null text stays null.
 */
public class RhinoStr {

    public boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    public String trim(String text) {
        return StringUtils.trim(text);
    }

    public String upper(String text) {
        return StringUtils.upperCase(text);
    }

    public String lower(String text) {
        return StringUtils.lowerCase(text);
    }

    /**
     * @return the text padded on the left with the pad to the size, e.g. padLeft("7", 3, "0")
     *         gives "007"
     */
    public String padLeft(String text, int size, String pad) {
        // Text already at or over the size is returned unchanged, and a longer pad repeats or is
        // cut, e.g. padLeft("7", 5, "ab") gives "abab7".
        return StringUtils.leftPad(text, size, pad);
    }

    public String padRight(String text, int size, String pad) {
        return StringUtils.rightPad(text, size, pad);
    }
}
