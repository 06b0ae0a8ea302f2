/*
 * Splits text at a single-character separator, optionally stopping after a given number of tokens.
 */
package org.tordetra.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small text helpers of the engine.
 */
public final class EngineUtil {

    /**
     * Returned for null or empty text; being zero-length, sharing it between callers changes
     * nothing they can see.
     */
    private static final String[] EMPTY = new String[0];

    private EngineUtil() {
    }

    /**
     * Splits the text at every separator. Tokens are neither trimmed nor dropped when empty:
     * "a,,b" gives {"a", "", "b"} and "a," gives {"a", ""}. Null or empty text gives no tokens.
     */
    public static String[] split(String text, char separator) {
        return split(text, separator, 0);
    }

    /**
     * Splits the text into at most {@code max} tokens; the last token holds the rest of the text,
     * separators included: split("a/b/c/d", '/', 3) gives {"a", "b", "c/d"}. A max of 0 or less
     * means no limit.
     */
    public static String[] split(String text, char separator, int max) {
        if (text == null || text.isEmpty()) {
            return EMPTY;
        }

        List<String> tokens = new ArrayList<>();
        int start = 0;
        int ix;
        // The loop stops one token short of the limit so the final substring takes the rest: for
        // "a/b/c/d" and max 3 it adds "a" and "b", then "c/d". With max 1 the loop never runs and
        // the whole text is one token.
        while ((max <= 0 || tokens.size() < max - 1) && (ix = text.indexOf(separator, start)) >= 0) {
            tokens.add(text.substring(start, ix));
            start = ix + 1;
        }
        tokens.add(text.substring(start));

        return tokens.toArray(new String[tokens.size()]);
    }
}
