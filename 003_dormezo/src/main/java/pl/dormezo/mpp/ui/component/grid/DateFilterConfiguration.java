/*
 * Adds one switch to the shared column settings that chooses between a single-date and a
 * date-range filter widget; a nested builder creates it.
 */
package pl.dormezo.mpp.ui.component.grid;

public class DateFilterConfiguration extends FilterConfiguration {

    private boolean rangeFilter;

    private DateFilterConfiguration(Builder builder) {
        super(builder);
        this.rangeFilter = builder.rangeFilter;
    }

    public boolean isRangeFilter() {
        return rangeFilter;
    }

    /**
     * Call rangeFilter before the inherited setters in a chain, since those return the base
     * builder.
     */
    public static class Builder extends FilterConfiguration.Builder {

        private boolean rangeFilter;

        public Builder rangeFilter(boolean rangeFilter) {
            this.rangeFilter = rangeFilter;
            return this;
        }

        @Override
        public DateFilterConfiguration create() {
            return new DateFilterConfiguration(this);
        }
    }
}
