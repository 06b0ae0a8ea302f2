/*
 * A callback that receives a filter component's new value each time it changes.
 */
package pl.dormezo.mpp.ui.filter.component;

@FunctionalInterface
public interface FilterChangedListener<T> {
    void filterChanged(T t);
}
