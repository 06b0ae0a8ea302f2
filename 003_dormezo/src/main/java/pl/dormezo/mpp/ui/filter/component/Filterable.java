/*
 * The shared contract of the filter widgets: set, clear, read, and listen for the value.
 */
package pl.dormezo.mpp.ui.filter.component;

public interface Filterable<T> {
    void updateFilter(T t);

    void clearFilter();

    T getValue();

    void setFilterListener(FilterChangedListener<T> filterListener);
}
