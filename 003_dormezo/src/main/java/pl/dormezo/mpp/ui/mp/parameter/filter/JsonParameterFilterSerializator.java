/*
 * Collects the superpack panel's parameter widget selections into one ManyParamFunFilter.
 * FilterSerializator.serialize(Builder) calls the package-private build and writes the result
 * under manyParameters with type PARAMETER. Each with-call fills one part from one widget and
 * overwrites any earlier call of the same kind, so the calls may come in any order.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.HashSet;

import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;

/**
 * The many-parameter part of a parameter filter, as the superpack filter panel holds it. Its
 * Builder is handed to {@link FilterSerializator#serialize(Builder)}, which writes it as JSON.
 */
public final class JsonParameterFilterSerializator {

    private JsonParameterFilterSerializator() {
        throw new IllegalStateException();
    }

    /**
     * Copies the widgets' current selections, so later edits in the panel do not change it.
     */
    public static class Builder {

        /**
         * build hands out this very instance, not a copy, so with-calls made after build still
         * change it.
         */
        private final ManyParamFunFilter filter = new ManyParamFunFilter();

        public Builder withValue(String parameterName) {
            filter.setParameterName(parameterName);
            return this;
        }

        public Builder withLevels(SuperpackParametrizationComboFilterComponent<?> levels) {
            // The include and exclude sides are copied into new HashSets, which collapses
            // duplicates and cuts the link to the widget's own collections.
            filter.setIncludedLevels(new HashSet<>(levels.getIncludingElements()));
            filter.setExcludedLevels(new HashSet<>(levels.getExcludingElements()));
            return this;
        }

        public Builder withCategories(SuperpackParametrizationComboFilterComponent<?> categories) {
            filter.setIncludedCategories(new HashSet<>(categories.getIncludingElements()));
            filter.setExcludedCategories(new HashSet<>(categories.getExcludingElements()));
            return this;
        }

        public Builder withRegionVersions(SuperpackParametrizationComboFilterComponent<?> regionVersions) {
            filter.setIncludedRegVersions(new HashSet<>(regionVersions.getIncludingElements()));
            filter.setExcludedRegVersions(new HashSet<>(regionVersions.getExcludingElements()));
            return this;
        }

        public Builder withUsers(SuperpackParametrizationComboFilterComponent<?> users) {
            filter.setIncludedOperators(new HashSet<>(users.getIncludingElements()));
            filter.setExcludedOperators(new HashSet<>(users.getExcludingElements()));
            return this;
        }

        public Builder withCodes(MultiCodeFilterComponent codes) {
            // Only the included codes are taken; the code widget's exclusions are not read.
            filter.setIncludedCodes(new HashSet<>(codes.getIncludingElements()));
            return this;
        }

        ManyParamFunFilter build() {
            return filter;
        }
    }
}
