/*
 * Describes one grid column filter: which column hosts it, the property name its filter is
 * reported under, its caption and its case handling. Subclasses add type-specific settings, and
 * the grids choose a filter widget from the configuration's runtime type.
 */
package pl.dormezo.mpp.ui.component.grid;

public class FilterConfiguration {

    private String columnId;

    private String filterProperty;

    private String caption;

    private boolean ignoreCase;

    /**
     * Package-private, so only the builders in this package construct it.
     */
    FilterConfiguration(Builder builder) {
        this.columnId = builder.columnId;
        // With no explicit filter property the column id is used, e.g. columnId "name" reports its
        // filter under "name".
        this.filterProperty = builder.filterProperty == null ? builder.columnId : builder.filterProperty;
        this.caption = builder.caption;
        this.ignoreCase = builder.ignoreCase;
    }

    public String getFilterProperty() {
        return filterProperty;
    }

    public String getCaption() {
        return caption;
    }

    public String getColumnId() {
        return columnId;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public static class Builder {

        private String columnId;

        private String filterProperty;

        private String caption;

        /**
         * String filters ignore case unless the builder is told otherwise.
         */
        private boolean ignoreCase = true;

        public Builder columnId(String columnId) {
            this.columnId = columnId;
            return this;
        }

        public Builder filterProperty(String filterProperty) {
            this.filterProperty = filterProperty;
            return this;
        }

        public Builder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder ignoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        public FilterConfiguration create() {
            return new FilterConfiguration(this);
        }
    }
}
