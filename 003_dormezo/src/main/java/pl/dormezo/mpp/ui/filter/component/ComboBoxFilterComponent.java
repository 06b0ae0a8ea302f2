package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Collection;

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
        setValue(value);
    }

    @Override
    public void clearFilter() {
        clear();
    }
}
