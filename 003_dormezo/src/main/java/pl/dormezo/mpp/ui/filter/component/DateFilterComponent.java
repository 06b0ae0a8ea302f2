/*
 * A date picker whose chosen date is reported to a single FilterChangedListener, both when the
 * user picks a date and when updateFilter sets one. Dates show as year-month-day.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.DateField;

import java.time.LocalDate;

public class DateFilterComponent extends DateField implements Filterable<LocalDate> {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private transient FilterChangedListener<LocalDate> filterListener;

    public DateFilterComponent() {
        init();
    }

    private void init() {
        setWidth(200, Sizeable.Unit.PIXELS);
        setDateFormat(DATE_FORMAT);
        // The placeholder shows the lowercase form of the pattern, "yyyy-mm-dd".
        setPlaceholder(DATE_FORMAT.toLowerCase());

        addValueChangeListener((ValueChangeListener<LocalDate>) valueChangeEvent -> {
            if (filterListener != null) {
                filterListener.filterChanged(valueChangeEvent.getValue());
            }
        });
    }

    @Override
    public void updateFilter(LocalDate value) {
        setValue(value);
        // setValue already notifies the listener when the date changes, so a changed date is
        // reported twice and an unchanged one once.
        fireFilterEvent();
    }

    @Override
    public void clearFilter() {
        clear();
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            filterListener.filterChanged(getValue());
        }
    }

    @Override
    public void setFilterListener(FilterChangedListener<LocalDate> filterListener) {
        this.filterListener = filterListener;
    }
}
