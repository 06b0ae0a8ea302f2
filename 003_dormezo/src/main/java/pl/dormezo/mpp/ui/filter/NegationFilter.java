/*
 * Wraps another Filterable and passes its value and values through unchanged. Only the result of
 * filter is inverted, so every value the wrapped filter accepts is rejected, and every value it
 * rejects is accepted.
 */
package pl.dormezo.mpp.ui.filter;

import java.util.Collection;

public class NegationFilter<T> implements Filterable<T> {
    private Filterable<T> filterable;

    public NegationFilter(Filterable<T> filterable) {
        this.filterable = filterable;
    }

    @Override
    public T getValue() {
        return filterable.getValue();
    }

    @Override
    public Collection<T> getValues() {
        return filterable.getValues();
    }

    @Override
    public boolean filter(T value) {
        return !filterable.filter(value);
    }
}
