/*
 * Makes samples lazily: each new iterator starts again at index 0 and asks the function for the
 * value one step ahead, stopping as soon as that value is past the limit.
 */
package pl.dormezo.hyperon.mp.simulation.samples;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

/**
 * Samples up to a limit (included when reached): the first sample and each one after it, the i-th
 * sample being given by a function of i (e.g. from + i * step). The values are made as they are
 * iterated, so the samples must grow with i.
 */
public class RangeSamples<T extends Comparable<T>> extends Samples<T> {

    private final IntFunction<T> sample;
    private final T to;

    public RangeSamples(IntFunction<T> sample, T to) {
        this.sample = sample;
        this.to = to;
    }

    @Override
    public Type getType() {
        return Type.RANGE_BASED;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index;
            // Computed one step ahead so hasNext can compare without calling the function.
            // Example: with i -> 1 + 2 * i and limit 6 the iterator yields 1, 3 and 5; computing 7
            // ends it.
            private T next = sample.apply(0);

            @Override
            public boolean hasNext() {
                // If the first sample is already above the limit, the iterator is empty.
                return next.compareTo(to) <= 0;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T current = next;
                next = sample.apply(++index);
                return current;
            }
        };
    }
}
