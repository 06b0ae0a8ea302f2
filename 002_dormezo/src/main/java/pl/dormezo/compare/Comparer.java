/*
 * Ranks values by their index in a fixed list given at construction and picks the lowest-ranked of
 * several.
 */
package pl.dormezo.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Orders values by an explicit list given at construction: the value listed first is the smallest.
 * Nulls are ignored by min.
 *
 * @param <T> type of the ordered values
 */
public class Comparer<T> {

    private final List<T> order;

    @SafeVarargs
    public Comparer(T... orderFromSmallest) {
        // The values are copied, so later changes to the caller's array do not alter the order.
        this.order = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(orderFromSmallest)));
    }

    /**
     * The value that comes first in the order; null when all values are null.
     *
     * @throws IllegalArgumentException for a value that is not in the order
     */
    @SafeVarargs
    public final T min(T... values) {
        T result = null;
        for (T value : values) {
            // Strict comparison keeps the earlier of equally placed values. Example: with order
            // LOW, MID, HIGH, min("HIGH", null, "MID") skips null and returns "MID".
            if (value != null && (result == null || position(value) < position(result))) {
                result = value;
            }
        }
        return result;
    }

    private int position(T value) {
        int position = order.indexOf(value);
        if (position < 0) {
            throw new IllegalArgumentException("value not in order " + order + ": " + value);
        }
        return position;
    }
}
