/*
 * Collects function filter widget selections into one ManyParamFunFilter through chained
 * with-calls. FilterSerializator.serializeFunction takes the builder, calls the package-private
 * build and writes the filter under manyFunctions with type FUNCTION. The with-calls may come in
 * any order, and each replaces what an earlier call of the same kind set. Unlike the parameter
 * builder, this one carries a function type and the session numbers per code, but no levels.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;

/**
 * The many-function part of a function filter, as the superpack filter panel, the work session
 * listing and the extract comparison build it. Its Builder is handed to
 * {@link FilterSerializator#serializeFunction(Builder)}, which writes it as JSON.
 */
public final class JsonFunctionFilterSerializator {

    private JsonFunctionFilterSerializator() {
        throw new IllegalStateException();
    }

    /**
     * Copies the widgets' current selections, so later edits in the panel do not change it.
     */
    public static class Builder {

        /**
         * build returns this same instance, not a copy, so a with-call made after build still
         * changes the built filter.
         */
        private final ManyParamFunFilter filter = new ManyParamFunFilter();

        public Builder withValue(String functionName) {
            filter.setParameterName(functionName);
            return this;
        }

        public Builder withType(StringFilterComponent type) {
            // The widget's current text is stored as given.
            filter.setType(type.getValue());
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
            // Only the included codes are taken; no excluded-codes part is set here.
            filter.setIncludedCodes(new HashSet<>(codes.getIncludingElements()));
            return this;
        }

        /**
         * The session numbers in which each code was changed, keyed by code.
         */
        public Builder withCodesAndSessions(Map<String, List<Integer>> codesAndSessions) {
            // The map is stored as passed and not copied, unlike the sets above, so changes made
            // to it before the filter is written still show.
            filter.setCodeAndSession(codesAndSessions);
            return this;
        }

        ManyParamFunFilter build() {
            return filter;
        }
    }
}
