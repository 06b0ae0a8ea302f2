/*
 * Holds the level type codes and the matcher codes as constants and exposes each group as one
 * list, in declaration order.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The value types and input-level matchers a parameter level may name. Parameter matching in the
 * engine understands exactly these matcher codes; a level with no matcher matches by equality.
 */
public final class HyperonConstantsUtil {

    /**
     * Type codes as a level names them; getTypes lists them in this order.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_BOOLEAN = "boolean";

    /** The input value lies in the entry's range "from;to" (either end may be empty). */
    public static final String MATCHER_BETWEEN = "between";
    /** The input value is one of the entry's values, separated by ','. */
    public static final String MATCHER_IN = "in";
    /** The input text matches the entry's pattern, '%' standing for any text and '_' for one character. */
    public static final String MATCHER_TEXT_LIKE = "text/like";

    /**
     * Both lists are built once and wrapped unmodifiable. getTypes and getMatchers hand out these
     * same shared instances, and any attempt to add to or remove from them throws
     * UnsupportedOperationException.
     */
    private static final List<String> TYPES = Collections.unmodifiableList(
            Arrays.asList(TYPE_STRING, TYPE_INTEGER, TYPE_NUMBER, TYPE_DATE, TYPE_BOOLEAN));

    private static final List<String> MATCHERS = Collections.unmodifiableList(
            Arrays.asList(MATCHER_BETWEEN, MATCHER_IN, MATCHER_TEXT_LIKE));

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private HyperonConstantsUtil() {
    }

    public static List<String> getTypes() {
        return TYPES;
    }

    public static List<String> getMatchers() {
        return MATCHERS;
    }
}
