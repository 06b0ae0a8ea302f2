package pl.dormezo.mpp.ui.filter.property;

import pl.dormezo.mpp.ui.filter.Filterable;

/**
 * @param <T> type of value
 */
public interface PropertyFilterable<T> extends Filterable<T> {

    /**
     * Check if filter applies to given property
     *
     * @param property property name
     * @return true if filter applies to property, otherwise false
     */
    boolean appliesTo(String property);

    /**
     * Get property name filter applies to
     *
     * @return property name
     */
    String getProperty();
}
