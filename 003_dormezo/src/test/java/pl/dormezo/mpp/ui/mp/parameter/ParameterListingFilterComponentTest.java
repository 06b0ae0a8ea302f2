/*
 * Drives ParameterListingFilterComponent against a ListingFilterable stub that copies its calls
 * into a map keyed by filter name, so the map shows which filters the listing currently holds.
 * updateFilter with a ManyParamFunFilter must put both the operator filter and the codes filter
 * there, and clearFilters must remove every filter it put.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;

/**
 * The filter bar above the parameter listing: a pinned listing filter or the codes chosen in an
 * extract comparison fill it, and "reset filter" takes every filter it set off the listing again.
 */
public class ParameterListingFilterComponentTest {

    /**
     * filterUpdated replaces the entry for a name and filterRemoved deletes it, so the map always
     * holds the latest filter per name.
     */
    private final Map<String, PropertyFilterable<?>> listingFilters = new HashMap<>();

    private final ParameterListingFilterComponent bar = new ParameterListingFilterComponent(new ListingFilterable() {
        @Override
        public void filterUpdated(String name, PropertyFilterable<?> filter) {
            listingFilters.put(name, filter);
        }

        @Override
        public void filterRemoved(String name) {
            listingFilters.remove(name);
        }
    }, new WorkingSet(null, null));

    @Test
    public void resetTakesTheModifiedByAndCodesFiltersOffTheListing() {
        ManyParamFunFilter pinned = new ManyParamFunFilter();
        pinned.setIncludedOperators(Collections.singleton("bob"));
        pinned.setIncludedCodes(Collections.singleton("a.rate"));
        bar.updateFilter(pinned);
        // The set of included operators becomes a single-value filter read with getValue, while
        // the codes become a list filter read with getValues.
        assertEquals("bob", listingFilters.get(ParameterPropertyName.OPERATOR).getValue());
        assertEquals(Collections.singletonList("a.rate"), listingFilters.get(ParameterPropertyName.CODES).getValues());

        bar.clearFilters();

        // Empty only if clearFilters called filterRemoved for every name that updateFilter had
        // set.
        assertTrue(listingFilters.isEmpty());
    }
}
