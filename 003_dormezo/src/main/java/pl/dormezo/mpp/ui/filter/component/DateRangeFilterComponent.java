/*
 * A two-field date range picker, each field half the width, that reports the chosen range to a
 * single FilterChangedListener on user edits and on updateFilter.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.addon.daterangefield.DateRangeField;
import com.vaadin.server.Sizeable;

public class DateRangeFilterComponent extends DateRangeField implements Filterable<DateRange> {
    private transient FilterChangedListener<DateRange> filterListener;

    public DateRangeFilterComponent() {
        getBeginDateField().setWidth(50, Sizeable.Unit.PERCENTAGE);
        getEndDateField().setWidth(50, Sizeable.Unit.PERCENTAGE);

        addValueChangeListener((ValueChangeListener<DateRange>) valueChangeEvent -> {
            if (filterListener != null) {
                filterListener.filterChanged(valueChangeEvent.getValue());
            }
        });
    }

    @Override
    public void updateFilter(DateRange value) {
        setValue(value);
        // This explicit call reports the range even when setValue leaves it unchanged, so a
        // changed range is reported twice.
        fireFilterEvent(value);
    }

    @Override
    public void clearFilter() {
        clear();
    }

    private void fireFilterEvent(DateRange value) {
        if (filterListener != null) {
            filterListener.filterChanged(value);
        }
    }

    @Override
    public void setFilterListener(FilterChangedListener<DateRange> filterListener) {
        this.filterListener = filterListener;
    }
}
