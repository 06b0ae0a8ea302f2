/*
 * Modal, resizable 700×400 dialog that lists DomainReferenceDto items in a single-selection grid
 * with code, name and path columns, each with a text filter. The constructor sets the caption and
 * builds the grid into the layout made by initBodyComponent. Accept closes the dialog first and
 * then calls the handler with true.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public abstract class AbstractDomainSelectionWindow extends DialogBox.AcceptCancelDialogBox implements ListingFilterable {

    private static final long serialVersionUID = 9156200271789125861L;

    protected VerticalLayout layout;

    protected ListDataProvider<DomainReferenceDto> dataProvider;

    /**
     * Transient, so a handler is not kept if the window is serialized.
     */
    protected transient DialogBox.MessageBoxResultHandler handler;

    protected FilterGrid<DomainReferenceDto> grid;

    public AbstractDomainSelectionWindow(String title, Collection<DomainReferenceDto> elements) {
        setCaption(title);
        initDialogBody(elements);
    }

    /**
     * The data provider has to exist before initGrid, which binds the grid to it.
     */
    protected void initDialogBody(Collection<DomainReferenceDto> elements) {
        dataProvider = createDataProvider(elements);
        initGrid();
    }

    /**
     * Returns the same window so the call can be chained.
     */
    public AbstractDomainSelectionWindow withHandler(DialogBox.MessageBoxResultHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public void accept() {
        this.close();
        // Without a handler, accept only closes the dialog.
        if (handler != null) {
            handler.handleResult(true);
        }
    }

    @Override
    protected void configureDialogBox() {
        setModal(true);
        setClosable(true);
        setResizable(true);
        setWidth(700, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeight(100, Sizeable.Unit.PERCENTAGE);
        return layout;
    }

    /**
     * Adds the grid to layout, so layout must already be set when the constructor body runs. The
     * filter configurations use the same column ids "code", "name" and "path" that addColumns
     * assigns.
     */
    private void initGrid() {
        grid = new FilterGrid<>(this);
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        addColumns();
        grid.setDataProvider(dataProvider);
        grid.addFilters(new FilterConfiguration.Builder().columnId("code").create(), new FilterConfiguration.Builder().columnId("name").create(),
                new FilterConfiguration.Builder().columnId("path").create());
        initGridContent();
        layout.addComponent(grid);
    }

    /**
     * Hook that runs after the data and filters are set and before the grid is placed in the
     * layout. It is empty here.
     */
    protected void initGridContent() {
    }

    private void addColumns() {
        grid.addColumn(item -> ((AbstractCommonDto) item).getCode()).setId("code").setCaption(Messages.message("domain.view.collection.code"));
        grid.addColumn(item -> ((AbstractCommonDto) item).getName()).setId("name").setCaption(Messages.message("domain.view.collection.name"));
        grid.addColumn(item -> item.getPath()).setId("path").setCaption(Messages.message("domain.view.collection.path"));
    }

    private ListDataProvider<DomainReferenceDto> createDataProvider(Collection<DomainReferenceDto> elements) {
        return new ListDataProvider<>(elements);
    }


    /**
     * Both filter callbacks rebuild one filter from all three column values, so the property
     * argument is not used.
     */
    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    /**
     * Clearing first keeps filters from stacking. The filter values are read inside the lambda, so
     * each evaluation uses the current values. Matching is a case-insensitive substring test on
     * all three fields. For example, a code filter of "AB" keeps a code of "xab1", and an empty
     * filter keeps everything.
     */
    private void filter() {
        dataProvider.clearFilters();
        dataProvider.setFilter(dto -> {
            final String codeFilter = normalizeValue((String) grid.getFilterValue("code"));
            final String nameFilter = normalizeValue((String) grid.getFilterValue("name"));
            final String pathFilter = normalizeValue((String) grid.getFilterValue("path"));
            return normalizeValue(dto.getCode()).contains(codeFilter) && normalizeValue(dto.getName()).contains(nameFilter)
                    && normalizeValue(dto.getPath()).contains(pathFilter);
        });
    }

    /**
     * Turns null into an empty string, which every value contains, so a missing filter or a
     * missing field does not exclude a row.
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

}
