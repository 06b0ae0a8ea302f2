/*
 * Shows functions in a filterable, multi-select Vaadin grid with toolbar buttons and a popup of
 * bulk actions. The grid pages rows from the presenter using the filters held in
 * propertyToFilterMapping. Checkbox changes are copied by function code into the presenter's
 * working set, and every bulk action reads its ids or codes from that working set rather than from
 * the grid. Filter callbacks from the grid and the filter panel update the shared mapping and
 * reload the grid. Rows are re-checked on each fetch when their code is in the working set, so
 * selection survives paging and refreshes.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.MultiSelectionListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializableSupplier;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DescriptionGenerator;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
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
import pl.dormezo.mpp.ui.mp.function.export.FunctionExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.function.imports.FunctionExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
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

/**
 * View half of a presenter pair that implements filter callbacks (ListingFilterable), working-set
 * hooks (WorkingSetFilterable) and external selection (ParametrizationSelectable), so other
 * components can drive filtering and selection from outside.
 */
class Function2ListView extends AbstractPanelView implements ListingFilterable, WorkingSetFilterable,
        ParametrizationSelectable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Function2ListView.class);

    private static final long serialVersionUID = -9196146144480247691L;

    private FunctionListingFilterComponent filterComponent;
    private FilterGrid<FunctionListingDto> grid;
    private PopupButton additionalActionBtn;
    private Button toDashboardBtn;

    /**
     * Transient, so it is not written out when the session is serialized; every lambda in this
     * class reaches the presenter through this field.
     */
    private transient Function2ListPresenter presenter;

    /**
     * Maps a grid column or property id to its active filter. Its values are passed to fetch,
     * count, filter serialization and the extract comparison, and whether it is empty decides if
     * the dashboard button is enabled.
     */
    private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

    /**
     * Java runs the field initializers before this body, so the filter map is ready before the
     * dashboard button reads it.
     */
    Function2ListView(Function2ListPresenter presenter)
    {
        super(Messages.message("parametrization.functions"));
        this.presenter = presenter;
        // Buttons are built before the grid so that additionalActionBtn and toDashboardBtn exist
        // before selection or filter callbacks touch them.
        addButtons();
        grid = createGrid();
        // The filter panel receives this view as its callback target and the presenter's working
        // set, which drives its working-set button.
        filterComponent = new FunctionListingFilterComponent(this, presenter.getWorkingSet());
        filterComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        filterComponent.addStyleName("function-filter");
        addComponent(filterComponent);
        addComponent(grid);
        // Gives the grid all remaining vertical space in the panel, while the filter panel keeps
        // its natural height.
        setContentRatio(grid, 1.0f);
    }

    /**
     * Selection mode is set before columns and filters, and the data provider is attached last,
     * once everything it relies on is configured.
     */
    private FilterGrid<FunctionListingDto> createGrid()
    {
        FilterGrid<FunctionListingDto> grid = new FilterGrid<>(this);
        grid.setSizeFull();
        grid.setStyleGenerator(new ParametrizationStyleGenerator());
        grid.addStyleName("function-list");
        configureSelectionMode(grid);
        configureColumns(grid);
        configureFilters(grid);
        // A row click opens that function through the presenter, separately from checkbox
        // selection. The intersection cast with Serializable keeps the lambda serializable along
        // with the session, as do the other casts of this kind in this class.
        grid.addItemClickListener((ItemClickListener & Serializable) event -> presenter.showFunction((FunctionListingDto) event.getItem()));
        addItems(grid);
        return grid;
    }

    private void configureSelectionMode(FilterGrid<FunctionListingDto> grid)
    {
        // setSelectionMode returns the new model, so the cast to MultiSelectionModel is valid
        // because MULTI was requested.
        MultiSelectionModel<FunctionListingDto> selectionModel = (MultiSelectionModel<FunctionListingDto>) grid.setSelectionMode(Grid.SelectionMode.MULTI);
        selectionModel.setSelectAllCheckBoxVisibility( MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);
        // Keeps the working set in step with the checkboxes and recomputes which popup actions are
        // usable. Example: if one row is checked whose tag the user may not write, the popup
        // entries at indices 3 to 6 are disabled, the export entries stay as they were, and the
        // popup button is enabled because the selection is not empty.
        selectionModel.addMultiSelectionListener(((MultiSelectionListener<FunctionListingDto> & Serializable) event ->
        {
            event.getAddedSelection().forEach(dto -> presenter.getWorkingSet().addFunction(dto.getCode()));
            event.getRemovedSelection().forEach(dto -> presenter.getWorkingSet().removeFunction(dto.getCode()));
            if (hasWriteAccessWithSelectedFunctions(event.getAllSelectedItems()))
            {
                enableAdditionalActionButtons();
            }
            else
            {
                disableDemandingWriteRightAdditionalActionButtons();
            }
            // This runs after the write-rights branch, so with an empty selection the whole popup
            // is disabled whatever the rights result was.
            additionalActionBtn.setEnabled(!event.getAllSelectedItems().isEmpty());
            refreshWorkingSet();
        }));
    }

    /**
     * Gathers the tag names of all selected rows, resolves each through presenter.getTag into a
     * set, so duplicates collapse, and lets the presenter decide whether the user holds rights for
     * all of them.
     */
    private boolean hasWriteAccessWithSelectedFunctions(Set<FunctionListingDto> selectedFunctions)
    {
        if (presenter.noElementsSelected())
        {
            return true; // nothing selected, so there are no tag rights to check
        }
        return presenter.hasRightsForTags(selectedFunctions.stream()
                .flatMap(dto -> dto.getTags().stream())
                .map(tag -> presenter.getTag(tag))
                .collect(Collectors.toSet()));
    }

    /**
     * The ids set here are the keys used by configureFilters and updateFilter; renaming one means
     * changing it in all three places.
     */
    private void configureColumns(FilterGrid<FunctionListingDto> grid)
    {
        grid.addColumn(ParametrizationListingDto::getCode)
            .setId("name")
            .setWidth(450)
            .setSortable(true)
            .setCaption(getCaption("parametrization.functions.properties.name"));
        grid.addColumn(FunctionListingDto::getType)
            .setId("type")
            .setWidth(75)
            .setCaption(getCaption("parametrization.functions.properties.type"));
        // Tags are shown as one comma-joined string, for example tags a and b display as a,b.
        grid.addColumn(ParametrizationListingDto::getTags, (ValueProvider<Collection<String>, String> & Serializable) tags ->
                tags.stream()
                    .collect(Collectors.joining(",")))
            .setId("categories").setWidth(90)
            .setCaption(getCaption("parametrization.functions.properties.tags"));
        grid.addColumn(ParametrizationListingDto::getRegion)
            .setId("regionString")
            .setWidth(110)
            .setCaption(getCaption("parametrization.functions.properties.region"));
        grid.addColumn(FunctionListingDto::getDetails)
            .setId("info")
            .setMinimumWidthFromContent(false)
            .setCaption(getCaption("parametrization.functions.properties.details"));
        // The cell shows the presenter-formatted date, while the tooltip shows a full timestamp
        // built from the same LocalDate at midnight.
        grid.addColumn(ParametrizationListingDto::getLastModifiedAsString)
                .setId("lastChange")
                .setDescriptionGenerator((DescriptionGenerator & Serializable )dto -> DateUtil.printTimestamp(convertToDate(((FunctionListingDto)dto).getLastModified())))
                .setSortable(true)
            .setWidth(145)
            .setCaption(getCaption("parametrization.parameters.properties.last-change"));
    }

    /**
     * Column captions are localized messages turned into upper case.
     */
    private String getCaption(String messageCode)
    {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * Turns a date into the instant of local midnight in the JVM's default time zone. lastModified
     * must not be null, because atStartOfDay is called on it directly.
     */
    private Date convertToDate(LocalDate lastModified)
    {
        return Date.from(lastModified.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());

    }

    /**
     * Adds one header filter for each column except lastChange. Each caption comes from the shared
     * include/exclude template.
     */
    private void configureFilters(FilterGrid<FunctionListingDto> grid)
    {
        grid.addFilters(
                new FilterConfiguration.Builder()
                        .columnId("name")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.code")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("type")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.type")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("categories")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.tag")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("regionString")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.region")))
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("info")
                        .caption(createFilterExcludeCaption(Messages.message("parametrization.common.filters.simple",
                                Messages.message("parametrization.common.filters.functions"),
                                Messages.message("parametrization.common.filters.function.body"))))
                        .create()
        );
    }

    private String createFilterExcludeCaption(String filterType)
    {
        // Fills the include/exclude message template with the functions label and the given filter
        // kind.
        return Messages.message("parametrization.common.filters.include.exclude", Messages.message("parametrization.common.filters.functions"), filterType);
    }

    private void addItems(FilterGrid<FunctionListingDto> grid)
    {
        // Lazy provider: the grid asks only for the rows it needs, and both callbacks read
        // propertyToFilterMapping at call time, so after a filter change and refreshAll the count
        // and the rows use the same filters.
        grid.setDataProvider(
                (Grid.FetchItemsCallback<FunctionListingDto> & Serializable) (sortOrders, offset, limit) ->
                {
                    // The sort orders from the grid header are passed through unchanged, so
                    // sorting is done by the presenter's query.
                    Collection<FunctionListingDto> fetchedDtos = presenter.fetch(offset, limit, sortOrders, propertyToFilterMapping.values());
                    Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
                    fetchedDtos.forEach(dto ->
                    {
                        // Rows whose code is already in the working set are checked again on every
                        // fetch, which restores selection after scrolling, a refresh or a select
                        // call from outside.
                        if (functionCodes.contains(dto.getCode()))
                        {
                            grid.select(dto);
                        }
                    });
                    return fetchedDtos.stream();
                },
                (SerializableSupplier & Serializable) () -> presenter.countAllEntries(propertyToFilterMapping.values()));
    }

    /**
     * The order of the addButton calls is the toolbar order, and buildButtons must come after all
     * of them.
     */
    private void addButtons()
    {
        addButton(toDashboardButton());
        addButton(newFunctionButton());
        addButton(selectFromFileButton());
        addButton(importButton());
        addButton(compareWithExtract());
        addButton(additionalActionButton());
        buildButtons();
    }

    private Button additionalActionButton()
    {
        // The popup starts disabled and is enabled by the selection listener only once some row is
        // checked.
        additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        additionalActionBtn.setDescription(Messages.message("parametrization.functions.additionalAction"));
        additionalActionBtn.setEnabled(false);

        // The order of these addComponent calls fixes the popup indices: export 0, code export 1,
        // extract 2, set region 3, detach region 4, tags 5, remove 6.
        // disableDemandingWriteRightAdditionalActionButtons relies on these positions.
        final VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(exportButton());
        popupLayout.addComponent(exportCodesButton());
        popupLayout.addComponent(extractButton());

        popupLayout.addComponent(setRegionButton());
        popupLayout.addComponent(detachRegionButton());
        popupLayout.addComponent(tagsButton());
        popupLayout.addComponent(removeButton());
        return additionalActionBtn;
    }

    /**
     * Deletes the working-set functions after a rights check and confirmation; its initial enabled
     * state depends on the user having any parameter write right.
     */
    private Button removeButton()
    {
        Button button = new Button(Messages.message("common.remove"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.REMOVE);
        button.addStyleName("link");
        button.addClickListener(new RemoveListener());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button tagsButton()
    {
        Button button = new Button(Messages.message("parametrization.tags.manager.button"));
        button.setDescription(Messages.message("parametrization.tags.manager.button.tooltip",
                Messages.message("parametrization.tags.manager.button.tooltip.functions")));
        button.setIcon(FontAwesome.HASHTAG);
        button.addStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // Clears the grid checkboxes but keeps the working-set codes, so the tag window below
            // still gets the functions' ids.
            deselectOldFunctions(presenter.getWorkingSet().getFunctionCodes());
            CategoriesManagerWindow window = new CategoriesManagerWindow(
                    presenter.getCategoryManagementService(),
                    presenter.getWorkSessionService(),
                    MpElementType.FUNCTION,
                    presenter.getWorkingSet().getFunctionIds(),
                    result -> refreshViewData()
            );
            window.open();
        });
        return button;
    }

    private Button detachRegionButton()
    {
        Button button = new Button(Messages.message("parametrization.functions.detachRegion"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.BOOKMARK_O);
        button.addStyleName("link");
        button.addClickListener(new DetachRegionListener());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button setRegionButton()
    {
        Button button = new Button(Messages.message("parametrization.functions.setRegion"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.BOOKMARK);
        button.addStyleName("link");

        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // Ids and codes are read before deselectOldFunctions, so the rights and region checks
            // work on the selection as it was when clicked.
            List<Integer> ids = presenter.getWorkingSet().getFunctionIds();
            Collection<String> codes = presenter.getWorkingSet().getFunctionCodes();
            deselectOldFunctions(codes);
            boolean hasRights = presenter.hasRightsFor(codes);
            // Tells the region dialog whether the presenter finds a region already on these
            // functions.
            boolean hasRegion = presenter.functionsWithRegion(ids);
            RegionAttachDetach.attachRegionFunction(ids, hasRights, hasRegion, presenter.getRegionService(), result -> refreshViewData());
        });

        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    /**
     * Deselecting all rows fires the selection listener, which removes their codes from the
     * working set. The given codes are then added back, so the working set still holds the targets
     * of the action that called this.
     */
    private void deselectOldFunctions(Collection<String> codes)
    {
        grid.getSelectionModel().deselectAll();
        codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
    }

    private Button extractButton()
    {
        Button button = new Button();
        button.setCaption(Messages.message("parametrization.functions.extract.button")); //etykieta
        button.setDescription(button.getCaption()); //podpowiedz
        button.setIcon(FontAwesome.UPLOAD); // ikonka
        button.addStyleName("link"); // wyglad
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // The extract processor is created for the working-set ids at click time; a failure in
            // start is logged and shown as an error notification instead of being passed up to
            // Vaadin.
            FunctionExtractProgressWindow progressBar = new FunctionExtractProgressWindow(presenter.getExtractProcessor(presenter.getWorkingSet().getFunctionIds()));

            try
            {
                progressBar.start();
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                Notification.show(
                        Messages.message("common.error"),
                        Messages.message("parametrization.functions.extract.error"),
                        Notification.Type.ERROR_MESSAGE
                );
            }
        });
        return button;
    }

    private Button exportCodesButton()
    {
        Button button = new Button();
        button.setCaption(Messages.message("common.codesExport")); //etykieta
        button.setDescription(button.getCaption()); //podpowiedz
        button.setIcon(FontAwesome.UPLOAD); // ikonka
        button.addStyleName("link"); // wyglad
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // Codes are copied into a list and sorted, so the text file lists them in order; for
            // example codes b and a are written as a then b.
            List<String> codes = new ArrayList<>(presenter.getWorkingSet().getFunctionCodes());
            Collections.sort(codes);
            ExportProcessProgressWindow progress = new ExportProcessProgressWindow(
                    Messages.message("parametrization.functions.codeExport.title"));
            FilesProvider filesProvider = new CodeProcessor(codes, "function");
            // The current security context travels with the export parameter, together with the
            // code provider, the base file name function-codes and the TXT type.
            progress.runProgress(new ExportParameter(
                    SecurityHelper.getSecurityContext(),
                    filesProvider,
                    "function-codes",
                    BasicExporter.FileType.TXT
            ));
        });
        return button;
    }

    private Button exportButton()
    {
        Button button = new Button();
        button.setCaption(Messages.message("common.massExportToXlsx")); //etykieta
        button.setDescription(button.getCaption()); //podpowiedz
        button.setIcon(FontAwesome.UPLOAD); // ikonka
        button.addStyleName("link"); // wyglad
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // Mass XLSX export of the working-set ids, using the presenter as its source; a start
            // failure is logged and reported like the extract action.
            FunctionExporterProgressWindow progressBar = new FunctionExporterProgressWindow(presenter.getWorkingSet().getFunctionIds(), presenter);

            try
            {
                progressBar.start();
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                Notification.show(
                        Messages.message("common.error"),
                        Messages.message("parametrization.functions.export.error"),
                        Notification.Type.ERROR_MESSAGE
                );
            }
        });
        return button;
    }

    private Button importButton()
    {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("common.importFromXlsx"), VaadinIcons.DOWNLOAD);
        // Opening the import window is left entirely to the presenter.
        button.addClickListener(((Button.ClickListener & Serializable) event -> presenter.showImportWindow()));
       button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button compareWithExtract()
    {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("parametrization.common.filters.extract.button"), VaadinIcons.DOWNLOAD);
        button.setDescription(Messages.message("parametrization.common.filters.extract.button.tooltip",
                Messages.message("parametrization.common.filters.extract.button.tooltip.functions")));
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // The comparison uses a FunctionFilter built from the grid's current filters, so it
            // covers the same functions the listing shows.
            FunctionFilter functionFilter = ParamFunctionFilterBuilder.buildFunctionFilter(propertyToFilterMapping.values());
            FunctionExtractImporterProgressWindow importProgress = new FunctionExtractImporterProgressWindow(
                    functionFilter, presenter.getMpService(), presenter.getExtractImportHandler()
            );
            UI.getCurrent().addWindow(importProgress);
        });
        return button;
    }

    private Button selectFromFileButton()
    {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("parametrization.functions.selectFromFile"), VaadinIcons.TASKS);
        button.setDescription(Messages.message("parametrization.functions.selectFromFile.tooltip"));
        button.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // The handler gets this view as its ParametrizationSelectable target with the FUNCTION
            // type, so codes read from the file end up in select.
            FromFileSelectorProgressWindow window = new FromFileSelectorProgressWindow(new SelectImportHandler(this, SelectImportHandler.HandlerType.FUNCTION));
            UI.getCurrent().addWindow(window);
        });
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button newFunctionButton()
    {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("parametrization.functions.newFun"), VaadinIcons.PLUS);
        button.addClickListener((Button.ClickListener & Serializable) event -> presenter.createNewFunction());
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private Button toDashboardButton()
    {
        toDashboardBtn = RedesignedComponentsFactory.toDashboardPanelBtn(Messages.message("parametrization.functions.dashboard"));
        toDashboardBtn.addClickListener((Button.ClickListener & Serializable) event ->
        {
            // Saves the current filters as a non-global dashboard element named with the functions
            // label, serialized from both the filter panel and the filter map.
            ParameterFilterDto dto = new ParameterFilterDto();
            dto.setGlobal(false);
            dto.setName(Messages.message("parametrization.functions"));
            dto.setFilter(presenter.getFilterSerializator().serialize(filterComponent, propertyToFilterMapping));
            RedesignedComponentsFactory.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
        });
        // No filter is active when the view is built, so the button starts disabled; filterUpdated
        // and filterRemoved change it later.
        toDashboardBtn.setEnabled(!propertyToFilterMapping.isEmpty());
        return toDashboardBtn;
    }

    /**
     * Clears both filter sources, the filter panel and the grid header filters.
     */
    public void clearFilters()
    {
        filterComponent.clearFilters();
        grid.clearFilters();
    }

    /**
     * Refreshes the working-set button first, then reloads all rows, which also re-checks rows
     * still in the working set.
     */
    void refreshViewData()
    {
        refreshWorkingSet();
        grid.getDataProvider().refreshAll();
    }

    /**
     * Pushes one combined filter into the filter panel and into each grid header filter by column
     * id. Categories and regions are merged from their included and excluded lists into one string
     * each by FilterUtils.getAsString.
     */
    public void updateFilter(ManyParamFunFilter manyParameters)
    {
        filterComponent.updateFilter(manyParameters);
        grid.updateFilter("name", manyParameters.getParameterName());
        grid.updateFilter("type", manyParameters.getType());
        grid.updateFilter("categories", FilterUtils.getAsString(manyParameters.getIncludedCategories(),
                manyParameters.getExcludedCategories()));
        grid.updateFilter("regionString", FilterUtils.getAsString(manyParameters.getIncludedRegVersions(),
                manyParameters.getExcludedRegVersions()));
        grid.updateFilter("info", manyParameters.getFunctionBody());
    }

    private void refreshWorkingSet()
    {
        filterComponent.updateWorkingSetButton(this);
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter)
    {
        if (!toDashboardBtn.isEnabled())
        {
            toDashboardBtn.setEnabled(true);
        }
        propertyToFilterMapping.put(property, filter);
        grid.getDataProvider().refreshAll();
    }

    @Override
    public void filterRemoved(String property)
    {
        propertyToFilterMapping.remove(property);
        grid.getDataProvider().refreshAll();
        toDashboardBtn.setEnabled(!propertyToFilterMapping.isEmpty());
    }

    @Override
    public void removeSelected()
    {
        // The selection listener then removes the codes of the deselected rows from the working
        // set.
        grid.getSelectionModel().deselectAll();
    }

    @Override
    public void select(Collection<String> codes)
    {
        codes.forEach(code -> presenter.getWorkingSet().addFunction(code));
        refreshWorkingSet();
    }

    @Override
    public Stream<ParametrizationListingDto> getAvailableData()
    {
        return presenter.fetch(0, presenter.countAllEntries(Collections.emptyList()), Collections.emptyList(), Collections.emptyList())
                .stream()
                .map(dto -> (ParametrizationListingDto) dto);
    }

    /**
     * Turns on every entry in the popup, export entries included.
     */
    private void enableAdditionalActionButtons()
    {
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        for (Component component : layout)
        {
            component.setEnabled(true);
        }
    }

    private void disableDemandingWriteRightAdditionalActionButtons()
    {
        // set region, detach region, tags and remove buttons in the popup
        VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
        // The indices depend on the addComponent order in additionalActionButton; entries 0 to 2
        // are left as they are.
        layout.getComponent(3).setEnabled(false);
        layout.getComponent(4).setEnabled(false);
        layout.getComponent(5).setEnabled(false);
        layout.getComponent(6).setEnabled(false);
    }

    /**
     * Removal flow: rights check on the working-set codes, then a confirmation showing their
     * count, and the delete only on confirmation.
     */
    private final class RemoveListener implements Button.ClickListener
    {
        private static final long serialVersionUID = -3314821464462495745L;

        @Override
        public void buttonClick(Button.ClickEvent event)
        {
            Set<String> codes = presenter.getWorkingSet().getFunctionCodes();

            if (presenter.hasRightsFor(codes))
            {
                DialogBox.openConfirm(
                        Messages.message("common.deletePopup.title"),
                        Messages.message("parametrization.functions.deletePopup.confirmationDeleteNMethods", codes.size()),
                        (DialogBox.MessageBoxResultHandler) result ->
                        {
                            if (result)
                            {
                                // The delete uses the codes captured when the button was clicked,
                                // not the working set at the time of confirmation.
                                presenter.deleteFunctions(codes);
                                // Deselecting empties the working-set codes through the selection
                                // listener, so no deleted codes remain selected before the reload.
                                grid.getSelectionModel().deselectAll();
                                refreshViewData();
                            }
                        },
                        new String[0]
                );
            }
            else
            {
                // Without rights nothing is deleted and only an information dialog is shown.
                InfoDialogBox.openInfo(Messages.message("parametrization.functions.noRights.title"), Messages.message("parametrization.functions.noRights.msg"),
                        null);
            }
        }
    }

    /**
     * Inner, non-static class, so it can use the presenter and the view's UI; it detaches regions
     * from the given ids inside a progress window.
     */
    class DetachRegionProcess extends ProcessProgressWindow.AbstractProcess
    {
        private List<Integer> ids;
        private ProcessProgressWindow window;
        private int howMany;

        DetachRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui, List<Integer> ids)
        {
            // AbstractProcess is an inner class of ProcessProgressWindow, so the given window must
            // be its enclosing instance, which is why this qualified super call is used.
            regionDetachProgressWindow.super(sc, ui);
            this.window = regionDetachProgressWindow;
            this.ids = ids;
        }

        @Override
        protected void preProcess()
        {

        }

        @Override
        protected void runProcess(ProcessProgressListener listener)
        {
            // The facade reports progress through the listener and returns how many functions
            // changed.
            howMany = presenter.getMppFacade().detachRegionFromFunctions(ids, listener);
        }

        @Override
        protected void postProcess()
        {
            // The result is howMany > 0; for example 3 gives true and 0 gives false.
            window.setResult(howMany > 0);
            VaadinSession session = Function2ListView.this.getUI().getSession();
            // The window is closed under the session lock, as Vaadin requires for UI changes
            // outside request handling; unlock sits in finally so a failing close does not leave
            // the session locked.
            session.getLockInstance().lock();
            try
            {
                window.close();
            }
            finally
            {
                session.getLockInstance().unlock();
            }
        }
    }

    /**
     * Flow: buttonClick checks rights and asks for confirmation, DetachActionHandler starts a
     * DetachRegionProcess in a progress window, and DetachResultHandler warns on a false result
     * and reloads the view.
     */
    private final class DetachRegionListener implements Button.ClickListener
    {
        private static final long serialVersionUID = 6985303028864053746L;

        private final class DetachActionHandler implements DialogBox.MessageBoxResultHandler
        {
            @Override
            public void handleResult(boolean result)
            {
                if (result)
                {
                    ProcessProgressWindow progress = new ProcessProgressWindow(
                            Messages.message("parametrization.functions.detachRegion.dialog.title")).withHandler(new DetachResultHandler());

                    SecurityContext sc = SecurityHelper.getSecurityContext();
                    // With no security context the process is not started and only a notification
                    // is shown.
                    if (sc == null)
                    {
                        Notification.show(Messages.message("common.authorization.problem"));
                        return;
                    }

                    // The ids are read from the working set at confirmation time;
                    // deselectOldFunctions in buttonClick has kept them there.
                    progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), presenter.getWorkingSet().getFunctionIds()));
                }
            }
        }

        private final class DetachResultHandler implements DialogBox.MessageBoxResultHandler
        {
            @Override
            public void handleResult(boolean result)
            {
                if (!result)
                {
                    Notification.show(
                            Messages.message("parametrization.functions.detachManyRegions.noFunction"),
                            Notification.Type.WARNING_MESSAGE
                    );
                }
                // The view is reloaded whether or not any region was detached.
                refreshViewData();
            }
        }

        @Override
        public void buttonClick(Button.ClickEvent event)
        {
            Set<String> functionCodes = presenter.getWorkingSet().getFunctionCodes();
            // Rights are checked before deselecting, but the grid is deselected in both branches.
            boolean hasRights = presenter.hasRightsFor(functionCodes);
            deselectOldFunctions(functionCodes);

            if (hasRights)
            {
                DialogBox.openConfirm(Messages.message("parametrization.functions.detachRegion.dialog.title"),
                        Messages.message("parametrization.functions.detachManyRegions.dialog.msg"), new DetachActionHandler());
            }
            else
            {
                InfoDialogBox.openInfo(Messages.message("parametrization.functions.noRights.title"), Messages.message("parametrization.functions.noRights.msg"),
                        null);
            }
        }
    }
}
