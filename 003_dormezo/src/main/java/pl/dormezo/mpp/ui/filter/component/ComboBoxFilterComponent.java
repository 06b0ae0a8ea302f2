package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Collection;
import java.util.Objects;

/**
 * Forwards every value change, including those from updateFilter and clearFilter, to the listener
 * when one is set. Only one listener is kept, and setting another replaces it.
 */
public class ComboBoxFilterComponent<T> extends ComboBox<T> implements Filterable<T> {
    private transient FilterChangedListener<T> filterListener;

    public ComboBoxFilterComponent(Collection<T> values, ItemCaptionGenerator<T> captionGenerator) {
        setSizeFull();

        setItems(values);
        setItemCaptionGenerator(captionGenerator);

        addValueChangeListener((ValueChangeListener<T>) valueChangeEvent -> {
            if (filterListener != null) {
                filterListener.filterChanged(valueChangeEvent.getValue());
            }
        });
    }

    @Override
    public void setFilterListener(FilterChangedListener<T> filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void updateFilter(T value) {
        // An unchanged value fires no change event; the listener hears it all the same, as the text
        // filter's listener does, so a restored filter is applied again.
        if (filterListener != null && Objects.equals(getValue(), value)) {
            filterListener.filterChanged(value);
        }
        setValue(value);
    }

    @Override
    public void clearFilter() {
        clear();
    }
}
