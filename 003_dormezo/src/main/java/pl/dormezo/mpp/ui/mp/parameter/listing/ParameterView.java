/*
 * Shows a filterable, multi-select Vaadin grid of parameters with a panel of action buttons, and
 * hands data access, rights checks and operations to a ParameterPresenter. Grid selection changes
 * are copied into the presenter's working set of parameter codes. The remove, set region, detach
 * region, categories and code export actions then work on that working set, not on the visible
 * rows. Column filter changes arrive through filterUpdated and filterRemoved and are kept in
 * propertyToFilterMapping, which every fetch and count receives. The buttons are built in the
 * constructor before the grid and filter component exist, so their listeners read those fields
 * only when clicked.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.MultiSelectionListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializableSupplier;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DescriptionGenerator;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.components.grid.MultiSelectionModel;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.category.manager.CategoriesManagerWindow;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.ParameterListingFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationSelectable;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationStyleGenerator;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetach;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.ExportProcessProgressWindow;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.FilesProvider;

class ParameterView extends AbstractPanelView implements ListingFilterable, WorkingSetFilterable, ParametrizationSelectable {

    private static final Logger LOG = LoggerFactory.getLogger(ParameterView.class);

    /**
     * Transient, so Java serialization of the view skips it; every listener reaches data and
     * services through this field.
     */
    private transient ParameterPresenter presenter;

    private FilterGrid<ParameterListingDto> grid;

    /**
     * The popup's content is a VerticalLayout holding seven actions in a fixed order: export, code
     * export, extract, set region, detach region, categories, remove.
     * disableDemandingWriteRightAdditionalActionButtons depends on those positions.
     */
    private PopupButton additionalActionBtn;

    private ParameterListingFilterComponent filterComponent;

    /**
     * Kept as a field so the filter callbacks can enable it while at least one column filter is
     * active and disable it when none is left.
     */
    private Button toDashboardButton;

    /**
     * Active column filters keyed by column id; putting the same id again replaces the earlier
     * filter. The values go to every fetch and count, to the extract filter builder and to the
     * dashboard serializer.
     */
    private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

    /**
     * Buttons are added first so additionalActionBtn and toDashboardButton exist before the grid's
     * selection listener or any filter callback can reach them.
     */
    ParameterView(ParameterPresenter presenter) {
        super(Messages.message("parametrization.parameters.title"));

        this.presenter = presenter;
        addButtons();
        grid = createGrid();
        filterComponent = new ParameterListingFilterComponent(this, presenter.getWorkingSet());
        filterComponent.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        filterComponent.addStyleName("parameter-filter");
        addComponent(filterComponent);
        addComponent(grid);
        setContentRatio(grid, 1);
    }

    /**
     * Steps run in a fixed order: selection model, then columns, then filters, which refer to the
     * column ids just created, then the lazy data provider.
     */
    private FilterGrid<ParameterListingDto> createGrid() {
        FilterGrid<ParameterListingDto> grid = new FilterGrid<>(this);
        grid.setSizeFull();
        grid.setStyleGenerator(new ParametrizationStyleGenerator<>());
        grid.addStyleName("parameter-list");
        configureSelectionMode(grid);
        configureColumns(grid);
        configureFilters(grid);
        // A row click opens the parameter through the presenter, separately from checkbox
        // selection; the intersection cast makes the lambda Serializable so it can be stored with
        // the session.
        grid.addItemClickListener((ItemClickListener<ParameterListingDto> & Serializable) event ->
                presenter.showParameter(event.getItem()));

        addItems(grid);

        return grid;
    }

    private void configureSelectionMode(FilterGrid<ParameterListingDto> grid) {
        // The cast holds because MULTI mode returns a MultiSelectionModel.
        MultiSelectionModel<ParameterListingDto> selectionModel =
                (MultiSelectionModel<ParameterListingDto>) grid.setSelectionMode(Grid.SelectionMode.MULTI);
        selectionModel.setSelectAllCheckBoxVisibility(MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);
        // Added and removed rows are mirrored into the working set by code before the button
        // states are recalculated, so the working set already matches the grid when the actions
        // run.
        selectionModel.addMultiSelectionListener((MultiSelectionListener<ParameterListingDto> & Serializable) event -> {
            event.getAddedSelection()
                    .forEach(dto -> presenter.getWorkingSet()
                            .addParameter(dto.getCode()));
            event.getRemovedSelection()
                    .forEach(dto -> presenter.getWorkingSet()
                            .removeParameter(dto.getCode()));
            // If any selected parameter carries a tag the user has no rights for, set region,
            // detach region, categories and remove are disabled; otherwise all seven popup items
            // are enabled.
            if (hasWriteAccessWithSelectedParams(event.getAllSelectedItems())) {
                enableAdditionalActionButtons();
            } else {
                disableDemandingWriteRightAdditionalActionButtons();
            }
            // The popup as a whole is enabled only while at least one row is selected; the items
            // inside keep the state set just above.
            additionalActionBtn.setEnabled(!event.getAllSelectedItems()
                    .isEmpty());
            refreshWorkingSet();
        });
    }

    /**
     * Returns true with no tag check when the presenter reports no selected elements. Otherwise it
     * collects the tags of every selected row, resolves each through presenter.getTag into a set,
     * so repeated tags collapse to one entry, and asks the presenter about rights for that set.
     */
    private boolean hasWriteAccessWithSelectedParams(Set<ParameterListingDto> selectedParams) {
        if (presenter.noElementsSelected()) {
            return true;
        }
        Set<CategoryDto> tags = selectedParams.stream()
                .flatMap(dto -> dto.getTags()
                        .stream())
                .map(tag -> presenter.getTag(tag))
                .collect(Collectors.toSet());
        return presenter.hasRightsForTags(tags);
    }

    /**
     * Enables every item in the popup layout, whatever state each item was given when it was
     * built.
     */
    private void enableAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        for (Component component : layout) {
            component.setEnabled(true);
        }
    }

    /**
     * Positions 3 to 6 are set region, detach region, categories and remove, following the order
     * of addComponent calls in additionalActionButton. Reordering that method changes which
     * actions this disables.
     */
    private void disableDemandingWriteRightAdditionalActionButtons() {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        layout.getComponent(3)
                .setEnabled(false);
        layout.getComponent(4)
                .setEnabled(false);
        layout.getComponent(5)
                .setEnabled(false);
        layout.getComponent(6)
                .setEnabled(false);
    }

    /**
     * Lets the filter component redraw its working-set button after the set changed.
     */
    private void refreshWorkingSet() {
        filterComponent.updateWorkingSetButton(this);
    }

    /**
     * The column ids set here are the keys used by configureFilters, updateFilter and
     * propertyToFilterMapping.
     */
    private void configureColumns(FilterGrid<ParameterListingDto> grid) {
        grid.addColumn(ParametrizationListingDto::getCode)
                .setId("code")
                .setWidth(450)
                .setCaption(getCaption("parametrization.parameters.properties.parameterName"));
        // A raw ValueProvider renders the tag collection as one comma-joined string, so tags A and
        // B show as "A,B".
        grid.addColumn(ParametrizationListingDto::getTags,
                (ValueProvider & Serializable) tags -> String.join(",", (Collection) tags))
                .setId("categories")
                .setSortable(false)
                .setWidth(205)
                .setCaption(getCaption("parametrization.parameters.properties.tags"));
        grid.addColumn(ParametrizationListingDto::getRegion)
                .setId("regionString")
                .setSortable(false)
                .setWidth(110)
                .setCaption(getCaption("parametrization.parameters.properties.region"));
        // Input levels are joined the same way; this column has no fixed width and does not take
        // its minimum width from its content.
        grid.addColumn(ParameterListingDto::getInputLevels,
                (ValueProvider & Serializable) levels -> String.join(",", (Collection) levels))
                .setId("inputLevels")
                .setSortable(false)
                .setMinimumWidthFromContent(false)
                .setCaption(getCaption("parametrization.parameters.properties.inputLevels"));
        // The cell shows the preformatted string. The tooltip converts the LocalDate to a
        // timestamp through convertToDate and DateUtil, and the style generator right-aligns every
        // cell in the column.
        grid.addColumn(ParametrizationListingDto::getLastModifiedAsString)
                .setId("lastChange")
                .setDescriptionGenerator(
                        (DescriptionGenerator & Serializable) dto -> DateUtil.printTimestamp(
                                convertToDate(((ParameterListingDto) dto).getLastModified())))
                .setSortable(false)
                .setWidth(145)
                .setStyleGenerator((StyleGenerator & Serializable) dto -> "v-align-right")
                .setCaption(getCaption("parametrization.parameters.properties.last-change"));
    }

    /**
     * Localized column captions are shown in upper case.
     */
    private String getCaption(String captionCode) {
        return Messages.message(captionCode)
                .toUpperCase();
    }

    /**
     * A LocalDate has no time or zone, so this takes midnight in the JVM default zone. A null date
     * makes atStartOfDay throw NullPointerException.
     */
    private Date convertToDate(LocalDate lastModified) {
        return Date.from(lastModified.atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * Adds one header filter to each of four columns; the lastChange column gets no filter.
     */
    private void configureFilters(FilterGrid<ParameterListingDto> grid) {
        grid.addFilters(
                new FilterConfiguration.Builder().columnId("code")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.code")))
                        .create(),
                new FilterConfiguration.Builder().columnId("categories")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.tag")))
                        .create(),
                new FilterConfiguration.Builder().columnId("regionString")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.region")))
                        .create(),
                new FilterConfiguration.Builder().columnId("inputLevels")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.level")))
                        .create()
        );
    }

    /**
     * Fills the include/exclude message with the localized word for parameters and the given
     * filter type.
     */
    private String createFilterExcludeCaption(String filterType) {
        return Messages.message("parametrization.common.filters.include.exclude",
                Messages.message("parametrization.common.filters.parameters"),
                filterType);
    }

    /**
     * Lazy provider: the fetch callback receives sort orders, offset and limit, and the count
     * callback receives the same active filters so that paging and totals agree.
     */
    private void addItems(FilterGrid<ParameterListingDto> grid) {
        grid.setDataProvider((Grid.FetchItemsCallback<ParameterListingDto> & Serializable) (sortOrders, offset, limit) -> {
                    Collection<ParameterListingDto> fetchedDtos = presenter.fetch(offset, limit, sortOrders,
                            propertyToFilterMapping.values());

                    // Each fetched row whose code is already in the working set is selected again,
                    // so checkboxes survive paging, refreshes and selections made outside the
                    // grid.
                    Set<String> parameterCodes = presenter.getWorkingSet()
                            .getParameterCodes();
                    fetchedDtos.forEach(dto -> {
                        if (parameterCodes.contains(dto.getCode())) {
                            grid.select(dto);
                        }
                    });
                    return fetchedDtos.stream();
                },
                (SerializableSupplier & Serializable) () -> presenter.countAllEntries(propertyToFilterMapping.values()));
    }

    /**
     * Calling refreshAll reruns both fetch and count, and the fetch selects working-set rows
     * again.
     */
    public void refreshData() {
        grid.getDataProvider()
                .refreshAll();
    }

    /**
     * The order of calls sets the order of buttons on the panel; buildButtons runs only after all
     * of them are added.
     */
    private void addButtons() {
        addButton(toDashboardButton());
        addButton(newParameterButton());
        addButton(selectFromFileButton());
        addButton(importButton());
        addButton(compareWithExtractButton());
        addButton(additionalActionButton());
        buildButtons();
    }

    private Button newParameterButton() {
        Button button = Buttons.panelButton(Messages.message("parametrization.parameters.newParam"), VaadinIcons.PLUS);
        button.addClickListener((Button.ClickListener & Serializable) event ->
                presenter.addNewParam()
        );
        // The right is checked once, when the button is built, and is not checked again later.
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button compareWithExtractButton() {
        Button button = Buttons.panelButton(Messages.message("parametrization.common.filters.extract.button"), VaadinIcons.DOWNLOAD);
        button.setDescription(Messages.message("parametrization.common.filters.extract.button.tooltip",
                Messages.message("parametrization.common.filters.extract.button.tooltip.parameters")));
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            // The filter is built at click time from the current column filters, so the extract
            // comparison matches what the grid shows.
            ParamFilter filter = ParamFunctionFilterBuilder.buildParamFilter(propertyToFilterMapping.values());
            ParameterExtractImporterProgressWindow importProgress = new ParameterExtractImporterProgressWindow(
                    filter,
                    presenter.getParameterManager(),
                    presenter.getMpService(),
                    presenter.getExtractImportHandler());
            UI.getCurrent()
                    .addWindow(importProgress);
        });
        return button;
    }

    private Button toDashboardButton() {
        // Assigns the field as well as returning the button, because the filter callbacks toggle
        // it later.
        toDashboardButton = RedesignedComponentsFactory.toDashboardPanelBtn(Messages.message("parametrization.parameters.dashboard"));
        toDashboardButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The dashboard entry is a non-global filter named after the view title. It holds the
            // serialized state of the filter component and of the active column filters at click
            // time.
            ParameterFilterDto dto = new ParameterFilterDto();
            dto.setGlobal(false);
            dto.setName(Messages.message("parametrization.parameters.title"));
            dto.setFilter(presenter.getFilterSerializator()
                    .serialize(filterComponent, propertyToFilterMapping));
            RedesignedComponentsFactory.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
        });
        // The mapping is still empty while the constructor runs, so this starts disabled.
        toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());
        return toDashboardButton;
    }

    private Button selectFromFileButton() {
        Button button = Buttons.panelButton(Messages.message("parametrization.parameters.selectFromFile"), VaadinIcons.TASKS);
        button.setDescription(Messages.message("parametrization.parameters.selectFromFile.tooltip"));
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            // The handler gets this view together with the PARAMETER type.
            FromFileSelectorProgressWindow window = new FromFileSelectorProgressWindow(
                    new SelectImportHandler(this, SelectImportHandler.HandlerType.PARAMETER));
            UI.getCurrent()
                    .addWindow(window);
        });
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button importButton() {
        Button button = Buttons.panelButton(Messages.message("common.importFromXlsx"), VaadinIcons.DOWNLOAD);
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            presenter.showImportWindow();
        });
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    /**
     * Starts disabled until the selection listener sees a non-empty selection. Items are added in
     * the order that disableDemandingWriteRightAdditionalActionButtons depends on.
     */
    private Button additionalActionButton() {
        additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        additionalActionBtn.setDescription(Messages.message("parametrization.parameters.additionalAction"));
        additionalActionBtn.setEnabled(false);
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(exportButton());
        popupLayout.addComponent(exportCodesButton());
        popupLayout.addComponent(extractButton());
        popupLayout.addComponent(setRegionButton());
        popupLayout.addComponent(detachRegionButton());
        popupLayout.addComponent(categoriesButton());
        popupLayout.addComponent(removeButton());
        return additionalActionBtn;
    }

    private Button removeButton() {
        Button button = new Button(Messages.message("common.remove"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.CLOSE);
        button.addStyleName("link");
        button.addClickListener(new RemoveListener());
        // Initial state from presenter.isWriteAccess; the selection listener overwrites it on
        // every selection change.
        button.setEnabled(presenter.isWriteAccess());
        return button;
    }

    private Button categoriesButton() {
        Button button = new Button(Messages.message("parametrization.tags.manager.button"));
        button.setDescription(Messages.message("parametrization.tags.manager.button.tooltip",
                Messages.message("parametrization.tags.manager.button.tooltip.parameters")));
        button.setIcon(VaadinIcons.HASH);
        button.addStyleName("link");
        button.addClickListener(new CategoriesListener());
        button.setEnabled(presenter.isWriteAccess());
        return button;
    }

    private Button detachRegionButton() {
        Button button = new Button(Messages.message("parametrization.parameters.detachRegion"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.BOOKMARK_O);
        button.addStyleName("link");
        button.addClickListener(new DetachRegionListener());
        button.setEnabled(presenter.isWriteAccess());
        return button;
    }

    private Button setRegionButton() {
        Button button = new Button(Messages.message("parametrization.parameters.setRegion"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.BOOKMARK);
        button.addStyleName("link");
        button.addClickListener(new SetRegionListener());
        button.setEnabled(presenter.isWriteAccess());
        return button;
    }

    private Button extractButton() {
        // This action does not read the working set here; the presenter supplies the processor.
        Button button = new Button();
        button.setCaption(Messages.message("parametrization.parameters.extract.button"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.UPLOAD);
        button.addStyleName("link");

        button.addClickListener((Button.ClickListener & Serializable) event -> {
            ParameterExtractProgressWindow progressBar = new ParameterExtractProgressWindow(
                    presenter.getExcelExtractParameterToFileProcessor());
            // Any exception from starting the window is logged and shown as an error notification
            // instead of reaching Vaadin's error handling.
            try {
                progressBar.start();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                com.vaadin.ui.Notification.show(Messages.message("common.error"),
                        Messages.message("parametrization.parameters.extract.error"),
                        com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
            }
        });
        return button;
    }

    private Button exportCodesButton() {
        Button button = new Button();
        button.setCaption(Messages.message("common.codesExport"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.UPLOAD);
        button.addStyleName("link");
        // No enabled state is set on this item, so its state is changed only by the selection
        // listener and by the popup itself being enabled.
        button.addClickListener(new ExportCodesListener());
        return button;
    }

    private Button exportButton() {
        Button button = Buttons.linkButton(Messages.message("common.massExportToXlsx"));
        button.setDescription(button.getCaption());
        button.setIcon(VaadinIcons.UPLOAD);
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(
                    presenter.getExcelParameterToFileProcessor());
            // Same handling as the extract action: a failure to start is logged and shown as an
            // error notification.
            try {
                progressBar.start();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                com.vaadin.ui.Notification.show(Messages.message("common.error"),
                        Messages.message("parametrization.parameters.export.error"),
                        com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
            }
        });
        return button;
    }

    /**
     * Pushes a ManyParamFunFilter into both the filter component and the grid header filters.
     * FilterUtils.getAsString merges each included and excluded collection into one string per
     * column. The mapping changes only if those components call back through filterUpdated.
     */
    public void updateFilter(ManyParamFunFilter parameters) {
        filterComponent.updateFilter(parameters);

        grid.updateFilter("code", parameters.getParameterName());
        grid.updateFilter("categories", FilterUtils.getAsString(parameters.getIncludedCategories(),
                parameters.getExcludedCategories()));
        grid.updateFilter("regionString", FilterUtils.getAsString(parameters.getIncludedRegVersions(),
                parameters.getExcludedRegVersions()));
        grid.updateFilter("inputLevels", FilterUtils.getAsString(parameters.getIncludedLevels(),
                parameters.getExcludedLevels()));
    }

    /**
     * Clears the filter component first, then the grid's header filters.
     */
    public void clearFilters() {
        filterComponent.clearFilters();

        grid.clearFilters();
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        // Any filter update means at least one filter is active, so the dashboard button becomes
        // usable.
        if (!toDashboardButton.isEnabled()) {
            toDashboardButton.setEnabled(true);
        }

        // Stored before the refresh so that the new fetch and count use it.
        propertyToFilterMapping.put(property, filter);
        grid.getDataProvider()
                .refreshAll();
    }

    @Override
    public void filterRemoved(String property) {
        // Removing an id that is not present does nothing in a HashMap, but the grid is still
        // refreshed.
        propertyToFilterMapping.remove(property);

        grid.getDataProvider()
                .refreshAll();

        // Disabled once the last filter is gone, for example when two filters are removed one
        // after the other.
        toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());
    }

    @Override
    public void removeSelected() {
        // Vaadin fires the selection listener for the deselected rows, which removes their codes
        // from the working set and disables the popup.
        grid.getSelectionModel()
                .deselectAll();
    }

    @Override
    public Stream<ParametrizationListingDto> getAvailableData() {
        // Ignores active filters and sort order. It counts every entry without filters and asks
        // for that many from offset 0; with 250 entries this is fetch(0, 250, ...). The identity
        // map widens the stream from ParameterListingDto to ParametrizationListingDto.
        return presenter.fetch(0, presenter.countAllEntries(Collections.emptyList()), Collections.emptyList(),
                Collections.emptyList())
                .stream()
                .map(Function.identity());
    }

    @Override
    public void select(Collection<String> codes) {
        // Only the working set changes here; the matching rows become checked on the next fetch
        // through addItems.
        codes.forEach(code -> presenter.getWorkingSet()
                .addParameter(code));
        refreshWorkingSet();
    }

    /**
     * Deletes every parameter in the working set, not only the rows visible in the grid.
     */
    private final class RemoveListener implements Button.ClickListener {

        private static final long serialVersionUID = -3314821464462495745L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            List<Integer> ids = presenter.getWorkingSet()
                    .getParameterIds();
            // Codes are read before the dialog opens, and the confirmation callback deletes
            // exactly those codes.
            Collection<String> codes = presenter.getWorkingSet()
                    .getParameterCodes();
            // Category rights are checked for all working-set ids. Without them an info dialog
            // appears and nothing is deleted.
            if (presenter.hasRightsForCategoriesFor(ids)) {
                DialogBox.openConfirm(Messages.message("common.deletePopup.title"),
                        Messages.message("parametrization.parameters.removePopup.confirmationMessage", ids.size()),
                        result -> {
                            if (result) {
                                // After deletion the working-set button and the grid are both
                                // refreshed.
                                presenter.deleteParameters(codes);
                                refreshWorkingSet();
                                refreshData();
                            }
                        });
            } else {
                InfoDialogBox.openInfo(Messages.message("parametrization.parameters.noRights.title"),
                        Messages.message("parametrization.parameters.noRights.msg"), null);
            }
        }

    }

    /**
     * Opens the categories manager for the parameter ids in the working set and refreshes the grid
     * when the window reports a result.
     */
    private final class CategoriesListener implements Button.ClickListener {

        private static final long serialVersionUID = 939196202283025207L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            List<Integer> ids = presenter.getWorkingSet()
                    .getParameterIds();
            CategoriesManagerWindow window = new CategoriesManagerWindow(
                    presenter.getCategoryManagementService(),
                    presenter.getWorkSessionService(),
                    MpElementType.PARAMETER,
                    ids,
                    result -> refreshData());
            window.open();
        }
    }

    /**
     * Background step run by a ProcessProgressWindow. The qualified super call binds this
     * AbstractProcess to the given window as its enclosing instance, and the window reference is
     * also kept for use after the work ends.
     */
    class DetachRegionProcess extends ProcessProgressWindow.AbstractProcess {

        private ParameterPresenter presenter;
        private List<Integer> ids;
        private ProcessProgressWindow window;
        /**
         * Number of parameters detached; written by runProcess and read by postProcess.
         */
        private int howMany;

        DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui,
                            ParameterPresenter presenter, List<Integer> ids) {
            regionDetachProgressWindow.super(sc, ui);
            this.window = regionDetachProgressWindow;
            this.presenter = presenter;
            this.ids = ids;
        }

        @Override
        protected void preProcess() {
            //do nothing
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The facade reports progress through the listener and returns the number of
            // parameters it detached.
            howMany = presenter.getMppFacade()
                    .detachRegionFromParameters(ids, listener);
        }

        @Override
        protected void postProcess() {
            // The result is false when nothing was detached, for example when howMany is 0.
            window.setResult(howMany > 0);
            // The window is closed while holding the VaadinSession lock, which Vaadin requires for
            // UI changes made outside a request thread; unlock runs in finally so a failing close
            // cannot leave the session locked.
            VaadinSession session = ParameterView.this.getUI().getSession();
            session.getLockInstance()
                    .lock();
            try {
                window.close();
            } finally {
                session.getLockInstance()
                        .unlock();
            }
        }
    }

    private final class DetachRegionListener implements Button.ClickListener {

        private static final long serialVersionUID = -6351801838760881344L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Rights are checked before any dialog opens; without them only an info dialog is
            // shown.
            boolean hasRights = presenter.hasRightsForCategoriesFor(presenter.getWorkingSet()
                    .getParameterIds());

            if (hasRights) {
                DialogBox.openConfirm(
                        Messages.message("parametrization.parameters.detachRegion.dialog.title"),
                        Messages.message("parametrization.parameters.detachManyRegions.dialog.msg"),
                        new DetachActionHandler()
                );
            } else {
                InfoDialogBox.openInfo(Messages.message("parametrization.parameters.noRights.title"),
                        Messages.message("parametrization.parameters.noRights.msg"), null);
            }
        }

        /**
         * On confirmation it builds a progress window and starts the detach process; if the user
         * cancels, nothing happens.
         */
        private final class DetachActionHandler implements DialogBox.MessageBoxResultHandler {
            @Override
            public void handleResult(boolean result) {
                if (result) {
                    ProcessProgressWindow progress =
                            new ProcessProgressWindow(Messages.message("parametrization.parameters.detachRegion.dialog.title"))
                                    .withHandler(new DetachResultHandler());
                    // The security context is captured on the UI thread for the background
                    // process. If there is none, a notification is shown and the process does not
                    // start.
                    SecurityContext sc = SecurityHelper.getSecurityContext();
                    if (sc == null) {
                        Notification.show(Messages.message("common.authorization.problem"));
                        return;
                    }
                    // Ids are read from the working set at confirmation time, not when the button
                    // was clicked.
                    progress.runProgress(
                            new DetachRegionProcess(progress, sc, UI.getCurrent(), presenter,
                                    presenter.getWorkingSet()
                                            .getParameterIds()));
                }
            }
        }

        /**
         * Warns when the result is false, and refreshes the grid in either case.
         */
        private final class DetachResultHandler implements DialogBox.MessageBoxResultHandler {
            @Override
            public void handleResult(boolean result) {
                if (!result) {
                    Notification.show(Messages.message("parametrization.parameters.detachRegion.noParam"),
                            Notification.Type.WARNING_MESSAGE);
                }
                refreshData();
            }
        }
    }

    private class ExportCodesListener implements Button.ClickListener {

        private static final long serialVersionUID = -8643381130861246526L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Copies the working-set codes into a list and sorts them in natural String order, so
            // codes b and a are written as a, b.
            List<String> codes = new ArrayList<>(presenter.getWorkingSet()
                    .getParameterCodes());
            Collections.sort(codes);

            ExportProcessProgressWindow progress =
                    new ExportProcessProgressWindow(Messages.message("parametrization.functions.codeExport.title"));
            // The codes become a text file through a CodeProcessor and are exported as TXT under
            // the name "params-codes".
            FilesProvider filesProvider = new CodeProcessor(codes, "params");
            progress.runProgress(
                    new ExportParameter(SecurityHelper.getSecurityContext(), filesProvider, "params-codes", BasicExporter.FileType.TXT));
        }
    }

    private final class SetRegionListener implements Button.ClickListener {

        private static final long serialVersionUID = -3314821464462495745L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Rights and the presenter's parametersWithRegion answer are both worked out for the
            // working-set ids, then RegionAttachDetach handles the rest; the grid refreshes when
            // it reports a result.
            List<Integer> selectedIds = presenter.getWorkingSet()
                    .getParameterIds();
            boolean hasRights = presenter.hasRightsForCategoriesFor(selectedIds);
            boolean hasRegion = presenter.parametersWithRegion(selectedIds);

            RegionAttachDetach.attachRegionParameter(
                    selectedIds,
                    hasRights,
                    hasRegion,
                    presenter.getRegionService(),
                    result -> refreshData()
            );
        }
    }
}
