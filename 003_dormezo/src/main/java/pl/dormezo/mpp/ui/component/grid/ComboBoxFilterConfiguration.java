/*
 * Carries a drop-down filter's option values and caption generator alongside the shared column
 * settings; the nested builder collects them and create() is the only way to build one.
 */
package pl.dormezo.mpp.ui.component.grid;

import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Collection;

public class ComboBoxFilterConfiguration<T> extends FilterConfiguration {

    private Collection<T> values;

    private ItemCaptionGenerator<T> comboCaptionGenerator;

    private ComboBoxFilterConfiguration(Builder<T> builder) {
        super(builder);
        this.values = builder.values;
        this.comboCaptionGenerator = builder.comboCaptionGenerator;
    }

    public Collection<T> getValues() {
        return values;
    }

    public ItemCaptionGenerator<T> getComboCaptionGenerator() {
        return comboCaptionGenerator;
    }

    /**
     * The inherited setters return the base builder type, so in a chain call values and
     * captionGenerator first, before columnId or caption.
     */
    public static class Builder<T> extends FilterConfiguration.Builder {

        private Collection<T> values;

        private ItemCaptionGenerator<T> comboCaptionGenerator;

        public Builder<T> values(Collection<T> values) {
            this.values = values;
            return this;
        }
        public Builder<T> captionGenerator(ItemCaptionGenerator<T> captionGenerator) {
            this.comboCaptionGenerator = captionGenerator;
            return this;
        }

        /**
         * Declared as the base type, so the grids detect this subclass with instanceof.
         */
        @Override
        public FilterConfiguration create() {
            return new ComboBoxFilterConfiguration<>(this);
        }
    }
}
