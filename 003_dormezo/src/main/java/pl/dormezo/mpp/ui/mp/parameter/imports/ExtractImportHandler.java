/*
 * Shows the outcome of comparing imported parameter extracts with the current ones, and turns a
 * chosen subset into a filter for another view. Callers feed results one at a time through
 * addStatus, which keeps the list, bumps one counter per status and collects each element code
 * into the selection. Once the import ends, handleResult opens the dialog only if the import was
 * not interrupted and every entry succeeded. In the dialog the status checkboxes rebuild both the
 * table and the selection. Accept serialises the selected codes into a filter and fires a show
 * event for the configured presenter.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ComparisonStatus;
import pl.dormezo.mpp.mp.api.dto.extract.ExtractComparisonStatus;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionFilterSerializator;
import pl.dormezo.mpp.util.ui.ResizeTools;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

@SuppressWarnings("unchecked")
public class ExtractImportHandler implements ImportResultHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractImportHandler.class);
    private final EventBus eventBus;
    private final FilterSerializator filterSerializator;
    private final Class<? extends ShowablePresenter> presenterToShow;
    /**
     * Results in the order addStatus received them; the dialog's counters, table and checkbox
     * filtering are all derived from this list.
     */
    private List<ExtractComparisonStatus> comparisonResult = new ArrayList<>();
    private int equal = 0;
    private int equalDiffRegion = 0;
    private int different = 0;
    private int inList = 0;
    private int notInList = 0;
    /**
     * Element codes the accept action puts into the filter. Being a TreeSet, the codes stay sorted
     * and a repeated code is kept once. It starts as every added code and is rebuilt whenever a
     * status checkbox changes.
     */
    private Set<String> selected = new TreeSet<>();
    /**
     * Picks the serialisation in accept: the JSON function builder when true, the parameter filter
     * serializer otherwise.
     */
    private boolean function;

    public ExtractImportHandler(EventBus eventBus, FilterSerializator filterSerializator,
                                Class<? extends ShowablePresenter> presenterToShow, boolean function) {

        this.eventBus = eventBus;
        this.filterSerializator = filterSerializator;
        this.presenterToShow = presenterToShow;
        this.function = function;
    }

    @Override
    public void handleResult(ImportStatus importStatus) {
        // Interruption is checked first, so an interrupted import never opens the dialog even if
        // its counts happen to match. For example, 10 total and 9 succeeded gives the error
        // notification instead.
        if (importStatus.isInterrupted()) {
            Notification.show(Messages.message("parametrization.common.filters.extract.result.interupted"));
        } else if (importStatus.getSucceededCount() != importStatus.getTotalCount()) {
            Notification.show(Messages.message("parametrization.common.filters.extract.result.error"));
        } else {
            new ComparisonResults().open();
        }
    }

    /**
     * Dodaje status porównania zaimportowanego parametru.
     */
    public void addStatus(ExtractComparisonStatus extractComparisonStatus) {
        // A status outside the five known values is still stored and selected below; only the
        // counters skip it, so the "all" label can exceed the sum of the other five.
        updateStatistic(extractComparisonStatus);
        comparisonResult.add(extractComparisonStatus);
        selected.add(extractComparisonStatus.getElementCode());
    }

    /**
     * Dodaje dane do statystyki komunikatu
     */
    private void updateStatistic(ExtractComparisonStatus extractComparisonStatus) {
        switch (extractComparisonStatus.getStatus()) {
            case DIFF:
                different++;
                break;
            case EQUAL:
                equal++;
                break;
            case EQUAL_DIFF_REGION:
                equalDiffRegion++;
                break;
            case NOT_IN_LIST:
                notInList++;
                break;
            case ONLY_IN_LIST:
                inList++;
                break;
            default:
                LOGGER.error("unknown status");
        }
    }

    /**
     * Modal accept/cancel dialog built from the handler's list, counters and selection. It writes
     * back into the handler's selection through its checkbox listener.
     */
    class ComparisonResults extends DialogBox.AcceptCancelDialogBox {

        private static final long serialVersionUID = -5958402273823449225L;
        private VerticalLayout layout;
        private CheckBox equalBtn;
        private CheckBox equalDiffRegionBtn;
        private BeanContainer<Object, ExtractComparisonStatus> container;
        private CheckBox diffBtn;
        private CheckBox inListBtn;
        private CheckBox notInListBtn;
        private Table table;

        @Override
        public void accept() {
            // The filter below is built from the selection as it stands when accept is pressed, so
            // it matches the rows currently shown in the table.
            close();
            ParameterFilterDto filter = new ParameterFilterDto();
            if (function) {
                filter.setFilter(filterSerializator.serializeFunction(new JsonFunctionFilterSerializator.Builder()
                        .withCodes(new MultiCodeFilterComponent(selected, Messages.message("parametrization.common.filters.extract.message")))));
            } else
                filter.setFilter(filterSerializator.serialize("", new ParameterFilterComponent(null), new ParameterFilterComponent(null), new ParameterFilterComponent(null), new ParameterFilterComponent(null), new pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent(selected, Messages.message("parametrization.common.filters.extract.message")), null));
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(presenterToShow, filter));
        }

        @Override
        protected void configureDialogBox() {
            setCaption(Messages.message("parametrization.common.filters.extract.result.title"));
            setModal(true);
            // With no close button, the dialog can only be left through its accept or cancel
            // buttons.
            setClosable(false);
            setResizable(true);
            setStyleName("extract-min-dialog");
            addWindowModeChangeListener(new WindowModeChangeListener() {
                private static final long serialVersionUID = 239340423730670051L;

                @Override
                public void windowModeChanged(WindowModeChangeEvent event) {
                    // Maximised windows size the table from the window height; leaving the
                    // maximised mode goes back to a fixed 15 rows.
                    if (event.getWindowMode() == WindowMode.MAXIMIZED) {
                        table.setPageLength(ResizeTools.resizeTable(event.getWindow().getHeight(), event.getWindowMode()));
                    } else {
                        table.setPageLength(15);
                    }
                }
            });

            addResizeListener(new ResizeListener() {
                private static final long serialVersionUID = -5349736578006681944L;

                @Override
                public void windowResized(ResizeEvent e) {
                    // The initial height set below is 600, so only growing past it recomputes the
                    // page length; shrinking to 600 or less resets it to 15 rows.
                    if (e.getWindow().getHeight() > 600)
                        table.setPageLength(ResizeTools.resizeTable(e.getWindow().getHeight(), null));
                    else
                        table.setPageLength(15);
                }
            });

            setWidth(650.0f, Unit.PIXELS);
            setHeight(600.0f, Unit.PIXELS);

        }

        @Override
        protected Component initBodyComponent() {
            layout = new VerticalLayout();
            layout.setSizeFull();
            layout.setSpacing(true);
            // Order matters: resultTable assigns the table and container, so setExpandRatio needs
            // it to run first. The checkboxes created before it can fire only after the container
            // exists.
            layout.addComponent(statisticLayout());
            layout.addComponent(filtersLayout());
            layout.addComponent(resultTable());
            layout.setExpandRatio(table, 0.8f);

            // Relabels the first dialog button, the same button the checkbox listener enables and
            // disables.
            getButtons().get(0).setCaption(Messages.message("parametrization.common.filters.extract.result.button"));
            return layout;
        }

        private Component resultTable() {
            table = new Table();
            table.setWidth(100, Unit.PERCENTAGE);
            table.setSelectable(true);
            table.setCellStyleGenerator(new CellStyle());
            table.setImmediate(true);
            table.setContainerDataSource(createDataSource());
            // Only the code and status message columns are shown, even though the container holds
            // every bean property.
            table.setVisibleColumns(new Object[]{"elementCode", "statusMsg"});
            table.setColumnHeader("elementCode", Messages.message("parametrization.common.filters.extract.result.code"));
            table.setColumnHeader("statusMsg", Messages.message("parametrization.common.filters.extract.result.status"));
            table.setColumnWidth("statusMsg", 150);
            return table;
        }

        private Container createDataSource() {
            container = new BeanContainer<>(ExtractComparisonStatus.class);
            // Item ids are element codes, which is what CellStyle receives as itemId when it looks
            // items up.
            container.setBeanIdProperty("elementCode");
            container.addAll(comparisonResult);

            return container;
        }

        private HorizontalLayout filtersLayout() {
            HorizontalLayout filter = new HorizontalLayout();
            filter.setSpacing(true);
            filter.setCaption(Messages.message("parametrization.common.filters.extract.result.filterSection"));
            equalBtn = new CheckBox(pl.dormezo.mpp.utils.Messages.enumMessage(ComparisonStatus.EQUAL));
            // Every box starts checked so the table first shows all results. The listener is added
            // after setValue, so the initial value does not trigger a rebuild.
            equalBtn.setValue(true);
            equalBtn.addValueChangeListener(new FilterChange());
            filter.addComponent(equalBtn);
            equalDiffRegionBtn = new CheckBox(pl.dormezo.mpp.utils.Messages.enumMessage(ComparisonStatus.EQUAL_DIFF_REGION));
            equalDiffRegionBtn.setValue(true);
            equalDiffRegionBtn.addValueChangeListener(new FilterChange());
            filter.addComponent(equalDiffRegionBtn);
            diffBtn = new CheckBox(pl.dormezo.mpp.utils.Messages.enumMessage(ComparisonStatus.DIFF));
            diffBtn.setValue(true);
            diffBtn.addValueChangeListener(new FilterChange());
            filter.addComponent(diffBtn);
            inListBtn = new CheckBox(pl.dormezo.mpp.utils.Messages.enumMessage(ComparisonStatus.ONLY_IN_LIST));
            inListBtn.setValue(true);
            inListBtn.addValueChangeListener(new FilterChange());
            filter.addComponent(inListBtn);
            notInListBtn = new CheckBox(pl.dormezo.mpp.utils.Messages.enumMessage(ComparisonStatus.NOT_IN_LIST));
            notInListBtn.setValue(true);
            notInListBtn.addValueChangeListener(new FilterChange());
            filter.addComponent(notInListBtn);
            return filter;
        }

        private HorizontalLayout statisticLayout() {
            HorizontalLayout statisitic = new HorizontalLayout();
            statisitic.setSpacing(true);
            // The total counts every stored result; the other labels show the counters
            // updateStatistic filled in. ContentMode.HTML lets the message texts carry markup.
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.all", comparisonResult.size()), ContentMode.HTML));
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.equal", equal), ContentMode.HTML));
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.equalDiffRegion", equalDiffRegion), ContentMode.HTML));
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.diff", different), ContentMode.HTML));
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.onlyInList", inList), ContentMode.HTML));
            statisitic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.notInList", notInList), ContentMode.HTML));
            return statisitic;
        }

        /**
         * Rebuilds the table contents and the handler's selection from the full result list
         * whenever any status checkbox changes.
         */
        class FilterChange implements Property.ValueChangeListener {

            private static final long serialVersionUID = -4446968655622084901L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The first button is enabled when any of the equal, equal-other-region, different
                // or only-in-list boxes is ticked. The not-in-list box is not part of this check.
                getButtons().get(0).setEnabled((equalBtn.getValue() || equalDiffRegionBtn.getValue() || diffBtn.getValue() || inListBtn.getValue()));
                // Returns before touching the container while it does not exist yet, that is,
                // before resultTable has run.
                if (container == null)
                    return;
                container.removeAllItems();
                // Clearing and refilling keeps the selection equal to the visible rows. For
                // example, with results EQUAL A, DIFF B and NOT_IN_LIST C, unticking "different"
                // leaves rows A and C and selection {A, C}.
                selected.clear();

                for (ExtractComparisonStatus extractComparisonStatus : comparisonResult) {
                    if (equalBtn.getValue() && extractComparisonStatus.getStatus() == ComparisonStatus.EQUAL) {
                        addBean(extractComparisonStatus);
                    }
                    if (equalDiffRegionBtn.getValue() && extractComparisonStatus.getStatus() == ComparisonStatus.EQUAL_DIFF_REGION) {
                        addBean(extractComparisonStatus);
                    }
                    if (diffBtn.getValue() && extractComparisonStatus.getStatus() == ComparisonStatus.DIFF) {
                        addBean(extractComparisonStatus);
                    }
                    if (inListBtn.getValue() && extractComparisonStatus.getStatus() == ComparisonStatus.ONLY_IN_LIST) {
                        addBean(extractComparisonStatus);
                    }
                    if (notInListBtn.getValue() && extractComparisonStatus.getStatus() == ComparisonStatus.NOT_IN_LIST) {
                        addBean(extractComparisonStatus);
                    }
                }


            }

            /**
             * Adds the row and its code together, which is what keeps the table and the selection
             * in step.
             */
            private void addBean(ExtractComparisonStatus extractComparisonStatus) {
                container.addBean(extractComparisonStatus);
                selected.add(extractComparisonStatus.getElementCode());
            }
        }


    }

    /**
     * Gives status cells a style name derived from the result's status. For a DIFF result it
     * returns "DIFFcell"; other columns get null and so no extra style.
     */
    private final class CellStyle implements Table.CellStyleGenerator {
        private static final long serialVersionUID = 5054904713349847613L;

        @Override
        public String getStyle(Table source, Object itemId, Object propertyId) {
            if (propertyId == "statusMsg") {
                Item item = source.getItem(itemId);
                // The cast holds because the table's data source is the BeanContainer of
                // ExtractComparisonStatus beans.
                ExtractComparisonStatus dto = ((BeanItem<ExtractComparisonStatus>) item).getBean();
                return dto.getStatus() + "cell";
            }
            return null;
        }
    }
}
