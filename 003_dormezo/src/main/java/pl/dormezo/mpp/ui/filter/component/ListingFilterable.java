/*
 * Receives listing filter changes keyed by property name: either a new filter or a removal.
 */
package pl.dormezo.mpp.ui.filter.component;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public interface ListingFilterable {

    void filterUpdated(String name, PropertyFilterable<?> filter);

    void filterRemoved(String name);
}
