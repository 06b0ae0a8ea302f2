/*
 * Lower-cases and truncates text, passing null through unchanged in both.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public final class StrUtil {

    private StrUtil() {
    }

    /**
     * @return the text in lower case (root locale), or null for null
     */
    public static String lowercase(String text) {
        // Locale.ROOT keeps the result independent of the default locale, for example of the
        // Turkish dotless-i rules.
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /**
     * @return the text cut to at most maxLength characters, or null for null
     */
    public static String trunc(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
