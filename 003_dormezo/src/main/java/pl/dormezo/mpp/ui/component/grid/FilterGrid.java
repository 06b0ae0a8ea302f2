/*
 * Extends a Vaadin grid with an extra header row of per-column filter widgets and forwards each
 * widget's changes to a ListingFilterable, which applies or removes filters keyed by property
 * name. The constructor appends the filter row; addFilter puts a widget chosen by the
 * configuration's type into a column's cell and records the column id; the other methods reach
 * those widgets through the recorded ids. Every method addresses the filter row as header row 1,
 * relying on it following the default header row.
 */
package pl.dormezo.mpp.ui.component.grid;

import com.vaadin.data.HasValue;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.HeaderCell;
import com.vaadin.ui.components.grid.HeaderRow;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.ComboBoxFilterComponent;
import pl.dormezo.mpp.ui.filter.component.DateFilterComponent;
import pl.dormezo.mpp.ui.filter.component.DateRangeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterChangedListener;
import pl.dormezo.mpp.ui.filter.component.Filterable;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.property.PropertyFilter;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

public class FilterGrid<T> extends Grid<T> {

    /**
     * Receives filterUpdated and filterRemoved calls from every widget; it is either the
     * constructor argument or the grid itself.
     */
    private final transient ListingFilterable filterListener;

    /**
     * Columns that have a filter widget, in insertion order; adding the same column twice replaces
     * the widget and keeps one entry.
     */
    private Set<String> filterColumnIds;

    public FilterGrid() {
        this(null);
    }

    /**
     * A null listener is accepted only when a subclass implements ListingFilterable itself;
     * otherwise construction fails.
     */
    public FilterGrid(ListingFilterable filterListener) {
        if (filterListener != null) {
            this.filterListener = filterListener;
        } else if (this instanceof ListingFilterable) {
            this.filterListener = (ListingFilterable) this;
        } else {
            throw new IllegalArgumentException("filter listener cannot be null!");
        }
        this.filterColumnIds = new LinkedHashSet<>();
        appendHeaderRow().setStyleName("filter-row");
        addStyleNames("hyperon-grid", "filter-grid");
        setRowHeight(28);
    }

    public void addFilter(FilterConfiguration filterConfiguration) {
        // Fails before any change when the column id is unknown, so a bad configuration leaves the
        // set of filtered columns untouched.
        HeaderRow filterRow = getHeaderRow(1);
        HeaderCell cell = filterRow.getCell(filterConfiguration.getColumnId());
        if (cell == null) {
            throw new IllegalArgumentException("there is no column with id:" + filterConfiguration.getColumnId());
        }
        cell.setComponent(createGridFilter(filterConfiguration));
        filterColumnIds.add(filterConfiguration.getColumnId());
    }

    /**
     * Applies configurations in order; if one fails, those before it stay added.
     */
    public void addFilters(FilterConfiguration... filterConfigurations) {
        for (FilterConfiguration configuration : filterConfigurations) {
            addFilter(configuration);
        }
    }

    /**
     * Subclass checks come first; any other configuration, including a plain FilterConfiguration,
     * gets a text filter.
     */
    private Component createGridFilter(FilterConfiguration configuration) {
        if (configuration instanceof ComboBoxFilterConfiguration) {
            return createComboBoxFilter((ComboBoxFilterConfiguration) configuration);
        }
        if (configuration instanceof DateFilterConfiguration) {
            return createDateFilter((DateFilterConfiguration) configuration);
        }
        return createSimpleStringFilter(configuration);
    }

    private <S> ComboBox<S> createComboBoxFilter(ComboBoxFilterConfiguration<S> configuration) {
        //noinspection unchecked
        ComboBoxFilterComponent<S> filter = new ComboBoxFilterComponent<>(
                configuration.getValues(), configuration.getComboCaptionGenerator());
        filter.setFilterListener(getBasicFilterListener(configuration));
        return filter;
    }

    @SuppressWarnings("unchecked")
    private Component createDateFilter(DateFilterConfiguration configuration) {
        // Only the single-date widget gets a caption and placeholder; the range widget is just
        // sized and wired.
        return configuration.isRangeFilter() ? createDateRangeFilter(configuration) : createSimpleDateFilter(configuration);
    }

    @SuppressWarnings("unchecked")
    private DateRangeFilterComponent createDateRangeFilter(DateFilterConfiguration configuration) {
        DateRangeFilterComponent filter = new DateRangeFilterComponent();
        filter.setFilterListener(getBasicFilterListener(configuration));
        filter.setSizeFull();
        return filter;
    }

    @SuppressWarnings("unchecked")
    private DateFilterComponent createSimpleDateFilter(DateFilterConfiguration configuration) {
        DateFilterComponent filter = new DateFilterComponent();
        filter.setFilterListener(getBasicFilterListener(configuration));
        filter.setSizeFull();
        filter.setCaption(configuration.getCaption());
        filter.setPlaceholder(Messages.message("common.filter.search"));
        return filter;
    }

    /**
     * A non-null value becomes a PropertyFilter under the filter property; null removes it, e.g.
     * clearing a combo for column "status" calls filterRemoved("status").
     */
    private <R> FilterChangedListener<R> getBasicFilterListener(FilterConfiguration configuration) {
        return value -> {
            if (value == null) {
                filterListener.filterRemoved(configuration.getFilterProperty());
            } else {
                //noinspection unchecked
                filterListener.filterUpdated(configuration.getFilterProperty()
                        , new PropertyFilter<>(configuration.getFilterProperty(), value));
            }
        };
    }

    private StringFilterComponent createSimpleStringFilter(FilterConfiguration configuration) {
        StringFilterComponent filter = new StringFilterComponent();
        filter.setFilterListener(value -> {
            // Both null and "" count as no filter; any other text, even whitespace, becomes a
            // StringPropertyFilter that honours ignoreCase.
            if (StringUtils.isEmpty(value)) {
                filterListener.filterRemoved(configuration.getFilterProperty());
            } else {
                filterListener.filterUpdated(configuration.getFilterProperty()
                        , new StringPropertyFilter(configuration.getFilterProperty(), value, configuration.isIgnoreCase()));
            }
        });
        filter.setSizeFull();
        filter.setCaption(configuration.getCaption());
        filter.setPlaceholder(Messages.message("common.filter.search"));
        return filter;
    }

    public void clearFilters() {
        HeaderRow filterRow = getHeaderRow(1);
        // Every registered widget must implement Filterable; how it clears itself is up to the
        // widget.
        filterColumnIds.forEach(columnId -> ((Filterable) filterRow.getCell(columnId).getComponent()).clearFilter());
    }

    @SuppressWarnings("unchecked")
    public <R> R getFilterValue(String columnId) {
        // Only columns registered through addFilter are accepted.
        if (!filterColumnIds.contains(columnId)) {
            throw new IllegalArgumentException("no filter for column:" + columnId);
        }
        Component component = this.getHeaderRow(1).getCell(columnId).getComponent();
        if (component instanceof Filterable) {
            // The cast to R is unchecked, so a mismatched type surfaces at the caller.
            return (R) ((Filterable) component).getValue();
        }
        throw new UnsupportedOperationException("unknown field type for columnId:" + columnId);
    }

    /**
     * The value is handed to the widget's own updateFilter, so its type must suit that widget.
     */
    public <R> void updateFilter(String columnId, R value) {
        if (!filterColumnIds.contains(columnId)) {
            throw new IllegalArgumentException("no filter for column:" + columnId);
        }
        ((Filterable) this.getHeaderRow(1).getCell(columnId).getComponent()).updateFilter(value);
    }

    /**
     * Returns false at the first widget that holds a value; with no filters registered it returns
     * true.
     */
    public boolean hasNoActiveFilters() {
        HeaderRow filterRow = getHeaderRow(1);
        for (String columnId : filterColumnIds) {
            Component component = filterRow.getCell(columnId).getComponent();
            if (component instanceof HasValue) {
                HasValue<?> filterComponent = (HasValue<?>) component;
                // Each value-holding widget is compared with its own empty value, so a widget
                // whose empty value is not null is still judged correctly.
                if (!Objects.equals(filterComponent.getEmptyValue(), filterComponent.getValue())) {
                    return false;
                }
            } else if (((Filterable) component).getValue() != null) {
                return false;
            }
        }
        return true;
    }

}
