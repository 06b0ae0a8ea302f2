/*
 * Converts between the include and exclude sets of a saved filter and the single text that listing
 * header filters show. FilterSerializator reads a listing's text back into the sets with
 * addFromString.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts include and exclude sets to and from the inline list the listing header filters take:
 * space-separated tokens, where a leading "-" marks an excluded one, e.g. "a b -c".
 */
public final class FilterUtils {

    private static final char SEPARATOR = ' ';
    private static final String EXCLUDE_MARK = "-";

    private FilterUtils() {
        throw new IllegalStateException();
    }

    /**
     * Included tokens first, then the excluded ones with their "-" mark; both empty give "".
     */
    public static String getAsString(Set<String> included, Set<String> excluded) {
        // Example: included {a} and excluded {c} give "a -c". Within each set, order follows the
        // set's iteration order.
        return Stream.concat(included.stream(), excluded.stream().map(EXCLUDE_MARK::concat))
                .collect(Collectors.joining(String.valueOf(SEPARATOR)));
    }

    /**
     * Reads an inline list back into the two sets, as the listing filter builder reads it: a lone
     * "-" counts as an included token.
     */
    static void addFromString(String inlineList, Set<String> included, Set<String> excluded) {
        // split treats a run of spaces as one separator, so "a  -b" gives only the tokens a and
        // -b, with no empty token. "--x" excludes "-x".
        for (String token : StringUtils.split(inlineList, SEPARATOR)) {
            if (token.startsWith(EXCLUDE_MARK) && token.length() > 1) {
                excluded.add(token.substring(1));
            } else {
                included.add(token);
            }
        }
    }
}
