/*
 * A text field that reports its text to a single FilterChangedListener, both on user typing and on
 * updateFilter.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.TextField;

import org.apache.commons.lang3.StringUtils;

public class StringFilterComponent extends TextField implements Filterable<String> {
    /**
     * The wait, in milliseconds, passed to setValueChangeTimeout before typed text is sent on.
     */
    private static final int VALUE_CHANGE_TIMEOUT = 500;

    private transient FilterChangedListener<String> filterListener;

    public StringFilterComponent() {
        init();
    }

    private void init() {
        setWidth(200, Sizeable.Unit.PIXELS);
        setValueChangeTimeout(VALUE_CHANGE_TIMEOUT);

        addValueChangeListener((ValueChangeListener<String>) valueChangeEvent -> {
            if (filterListener != null) {
                filterListener.filterChanged(valueChangeEvent.getValue());
            }
        });
    }

    /**
     * For non-empty text, setValue notifies the listener when the text changes, and
     * fireFilterEvent then notifies it again. The listener therefore hears the value at least
     * once.
     */
    @Override
    public void updateFilter(String value) {
        // Null or empty input clears the field, which fires only when it held text.
        if (StringUtils.isNotEmpty(value)) {
            setValue(value);
            fireFilterEvent();
        } else {
            clear();
        }
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            filterListener.filterChanged(getValue());
        }
    }

    @Override
    public void clearFilter() {
        clear();
    }

    @Override
    public void setFilterListener(FilterChangedListener<String> filterListener) {
        this.filterListener = filterListener;
    }
}
