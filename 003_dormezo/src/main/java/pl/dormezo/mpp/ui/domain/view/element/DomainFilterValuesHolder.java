/*
 * Keeps filter strings for the current UI, in two levels: first by a path string, then by property
 * id. Attribute views created for the same path can therefore read back filters set earlier in
 * that UI. addFilter creates the per-path holder the first time a path is used. The read and clear
 * methods do nothing for an unknown path, or return null or an empty set.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("squid:S1948")
@SpringComponent
@UIScope
class DomainFilterValuesHolder {
    private Map<String, FilterHolder> pathToFilterMapping = new HashMap<>();

    /**
     * The first filter for a path creates its holder. Later calls with the same path and property
     * id overwrite the earlier string.
     */
    void addFilter(String path, Object propertyId, String filter) {
        if (pathToFilterMapping.containsKey(path)) {
            pathToFilterMapping.get(path).propertyIdToFilterMapping.put(propertyId, filter);
            return;
        }

        FilterHolder holder = new FilterHolder();
        holder.propertyIdToFilterMapping.put(propertyId, filter);
        pathToFilterMapping.put(path, holder);
    }

    String getFilter(String path, Object propertyId) {
        if (pathToFilterMapping.containsKey(path)) {
            return pathToFilterMapping.get(path).propertyIdToFilterMapping.get(propertyId);
        }

        return null;
    }

    /**
     * Returns the entry view of the inner HashMap, which reflects later changes to the map; an
     * unknown path gets the immutable empty set.
     */
    Set<Map.Entry<Object, String>> getEntries(String path) {
        if (pathToFilterMapping.containsKey(path)) {
            return pathToFilterMapping.get(path).propertyIdToFilterMapping.entrySet();
        }

        return Collections.emptySet();
    }

    /**
     * Empties the path's filters but keeps its holder in the outer map.
     */
    void clearFilters(String path) {
        if (pathToFilterMapping.containsKey(path)) {
            pathToFilterMapping.get(path).propertyIdToFilterMapping.clear();
        }
    }

    void clearFilter(String path, Object propertyId) {
        if (pathToFilterMapping.containsKey(path)) {
            pathToFilterMapping.get(path).propertyIdToFilterMapping.remove(propertyId);
        }
    }

    private class FilterHolder {
        private Map<Object, String> propertyIdToFilterMapping = new HashMap<>();

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            FilterHolder that = (FilterHolder) object;

            return propertyIdToFilterMapping.equals(that.propertyIdToFilterMapping);
        }

        @Override
        public int hashCode() {
            return propertyIdToFilterMapping.hashCode();
        }
    }
}
