/*
 * Exposes a value, a collection of values and a per-value test.
 */
package pl.dormezo.mpp.ui.filter;

import java.util.Collection;

public interface Filterable<T> {

    T getValue();

    Collection<T> getValues();

    boolean filter(T value);
}
