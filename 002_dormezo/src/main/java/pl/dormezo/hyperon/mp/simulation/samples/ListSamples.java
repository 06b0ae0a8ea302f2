/*
 * Samples from a list copied at construction, so later changes to the caller's collection are not
 * seen; the order is kept and so are duplicates.
 */
package pl.dormezo.hyperon.mp.simulation.samples;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Samples given one by one, taken in their order.
 */
public class ListSamples<T> extends Samples<T> {

    private final List<T> values;

    public ListSamples(Collection<T> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public Type getType() {
        return Type.LIST_BASED;
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }
}
