/*
 * Builds a search panel that looks up a phrase across several categories and shows the hits in a
 * grid whose container belongs to the presenter. A search starts from the button or from Enter in
 * the phrase field. It validates the phrase, resets the status icons and grid filters, turns on UI
 * polling, marks each checked category LOADING, and then passes the phrase, the like flag, the
 * checked categories with their elements and the extra element settings to the presenter.
 * Package-private methods let callers end each category's job as CORRECT, WARNING or ERROR,
 * restore a stored search, or stop polling. A second grid header row holds filter widgets, and a
 * click on a name cell picks a navigation call from the row's category.
 */
package pl.dormezo.mpp.ui.search.global;

import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Layout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Grid;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.search.global.component.GlobalSearchCategoryCheckBoxPanel;
import pl.dormezo.mpp.ui.search.global.component.HistoricSearchesPopUp;
import pl.dormezo.mpp.ui.search.global.converter.CategoryGridConverter;
import pl.dormezo.mpp.ui.search.global.converter.ElementGridConverter;
import pl.dormezo.mpp.ui.search.global.converter.NameGridConverter;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Panel view that owns all widgets of the search screen and forwards every data operation to the
 * presenter given at construction.
 */
@SuppressWarnings({"squid:MaximumInheritanceDepth", "squid:S1312"})
public class GlobalSearchView extends AbstractOldPanelView {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearchView.class);
    // Poll interval in milliseconds, set on the UI only while a search runs, so the client keeps
    // asking the server for results that arrive asynchronously.
    private static final int POLLING_INTERVAL = 500;
    // Fixed pixel width of the column holding the phrase field and the like-search checkbox.
    private static final int SEARCH_DETAILS_WIDTH = 300;

    // Marked transient, so Java serialization of the view leaves the presenter out.
    private transient GlobalSearchPresenter presenter;

    // All widget fields are assigned during construction; the later filter and status methods
    // assume they are non-null.
    private Button previousFindingsButton;
    private TextField searchTextField;
    private CheckBox likeSearchCheckBox;
    private Button searchButton;
    private GlobalSearchCategoryCheckBoxPanel categoryCheckBoxPanel;
    private Grid grid;

    // The presenter must be assigned before createView, because createGrid reads
    // presenter.getContainer() to bind the grid.
    GlobalSearchView(GlobalSearchPresenter globalSearchPresenter) {
        super(Messages.message("global.search.title"));
        setSizeFull();

        this.presenter = globalSearchPresenter;
        addBarButtons();
        createView();
    }

    // Adds the history button first, then lets the inherited buildButtons lay out the bar.
    private void addBarButtons() {
        previousFindingsButton = createPreviousFindingsButton();
        addButton(previousFindingsButton);
        this.buildButtons();
    }

    private Button createPreviousFindingsButton() {
        Button button = Buttons.panelButton(Messages.message("global.search.show.previous.finding"), VaadinIcons.TASKS);
        // The lambda is cast to an intersection with Serializable so the listener can be
        // serialized with the button; the history is fetched from the presenter on each click, not
        // once at construction.
        button.addClickListener((Button.ClickListener & Serializable) event -> showHistoryPopup(presenter.getHistoricSearches()));
        return button;
    }

    // The grid gets expand ratio 1, so it takes all remaining height, while the search row keeps
    // its natural height above it.
    private void createView() {
        VerticalLayout mainLayout = createRootLayout();
        mainLayout.addComponent(createSearchDetailsSection());
        grid = createGrid();
        mainLayout.addComponent(grid);
        mainLayout.setExpandRatio(grid, 1.0f);

        this.addComponent(mainLayout);
    }

    private VerticalLayout createRootLayout() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        return mainLayout;
    }

    // The phrase panel is a fixed 300 px and the button a fixed 100 px, and the category panel's
    // expand ratio of 1 gives it all remaining row width.
    private Layout createSearchDetailsSection() {
        HorizontalLayout searchDetailsRowLayout = createRowLayout();
        searchDetailsRowLayout.addComponent(createSearchPhrasePanel());
        // The category panel starts with the same four default categories that setInitialState
        // restores later.
        categoryCheckBoxPanel = new GlobalSearchCategoryCheckBoxPanel(getCheckedCategoriesOnInit());
        searchDetailsRowLayout.addComponent(categoryCheckBoxPanel);
        searchDetailsRowLayout.setExpandRatio(categoryCheckBoxPanel, 1.0f);

        searchButton = createSearchButton();
        searchDetailsRowLayout.addComponent(searchButton);

        return searchDetailsRowLayout;
    }

    private HorizontalLayout createRowLayout() {
        HorizontalLayout searchDetailsRowLayout = new HorizontalLayout();
        searchDetailsRowLayout.setSpacing(true);
        searchDetailsRowLayout.setWidth(100.0f, Unit.PERCENTAGE);
        searchDetailsRowLayout.setHeightUndefined();
        return searchDetailsRowLayout;
    }

    private VerticalLayout createSearchPhrasePanel() {
        VerticalLayout detailsLayout = createSearchPhraseLayout();
        searchTextField = createSearchTextField();
        detailsLayout.addComponent(searchTextField);

        likeSearchCheckBox = createLikeSearchCheckBox();
        detailsLayout.addComponent(likeSearchCheckBox);
        return detailsLayout;
    }

    private VerticalLayout createSearchPhraseLayout() {
        VerticalLayout detailsLayout = new VerticalLayout();
        detailsLayout.setWidth(SEARCH_DETAILS_WIDTH, Unit.PIXELS);
        detailsLayout.setSpacing(true);
        return detailsLayout;
    }

    private TextField createSearchTextField() {
        TextField tf = new TextField();
        tf.setWidth(100.0f, Unit.PERCENTAGE);
        tf.setId("searchPhraseTextField");
        tf.setInputPrompt(Messages.message("global.search.textField.caption"));
        // Validation errors stay hidden until the first search attempt, so an empty field is not
        // flagged when the view opens.
        tf.setValidationVisible(false);
        tf.addValidator(new Validator() {
            @Override
            public void validate(Object o) throws InvalidValueException {
                String value = (String) o;
                // isEmpty rejects only null and "", so a phrase of spaces passes validation.
                if (StringUtils.isEmpty(value)) {
                    throw new InvalidValueException(Messages.message("global.search.textField.validation.empty.value"));
                }
            }
        });
        // The target check limits Enter to this field. The literal id must match the one set
        // above; if only one of them changes, Enter stops searching.
        tf.addShortcutListener(new ShortcutListener("enter action", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (target instanceof TextField && Objects.equals(((TextField) target).getId(), "searchPhraseTextField")) {
                    search();
                }
            }
        });
        return tf;
    }

    private CheckBox createLikeSearchCheckBox() {
        CheckBox likeSearchBox = new CheckBox(Messages.message("global.search.likeSearch.checkbox.caption"));
        // Like-search is on by default, matching the value setInitialState restores.
        likeSearchBox.setValue(true);
        return likeSearchBox;
    }

    // Returns a new mutable set on each call, so callers may change it without affecting later
    // calls.
    private Set<GlobalSearchCategory> getCheckedCategoriesOnInit() {
        return new HashSet<>(Arrays.asList(GlobalSearchCategory.PARAMETER,
                GlobalSearchCategory.FUNCTION,
                GlobalSearchCategory.DOMAIN,
                GlobalSearchCategory.CONTEXT));
    }

    private Button createSearchButton() {
        Button searchButton = RedesignedComponentsFactory.mppButton(Messages.message("global.search.search.button.caption"));
        searchButton.setWidth(100.0f, Unit.PIXELS);
        searchButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                search();
            }
        });
        return searchButton;
    }

    // Nothing changes if validation fails except that the error becomes visible. Categories are
    // marked LOADING before the presenter is called, so isSearchJobFinished already reports false
    // while the search runs.
    private void search() {
        if (validateTextField()) {
            prepareComponentsForNewSearch();

            String searchValue = searchTextField.getValue();
            boolean likeSearch = likeSearchCheckBox.getValue();
            for (GlobalSearchCategory checkedCategory : categoryCheckBoxPanel.getCheckedCategories()) {
                categoryCheckBoxPanel.setJobStatus(checkedCategory, JobStatus.LOADING);
            }
            // Passes the checked categories with their checked elements, plus the extra settings
            // of checked elements, as taken from the checkbox panel at this moment.
            presenter.search(searchValue, likeSearch, categoryCheckBoxPanel.getCheckedCategoriesWithCheckedElements(),
                    categoryCheckBoxPanel.getCheckedElementsAdditionalConfig());

        }
    }

    // Icons and filters are reset before the presenter prepares and polling starts. Each filter
    // widget whose value changes during clearFilters fires its listener and rebuilds the container
    // filters.
    private void prepareComponentsForNewSearch() {
        categoryCheckBoxPanel.resetJobStatusIcons();
        clearFilters();
        presenter.prepareForNewSearch();
        setPolling(POLLING_INTERVAL);
    }

    private void clearFilters() {
        presenter.clearFilters();

        // header row 1 is the filter row appended under the column captions
        Grid.HeaderRow filterRow = grid.getHeaderRow(1);

        ((ComboBox) filterRow.getCell(GlobalSearchPresenter.ContainerProperty.CATEGORY).getComponent()).setValue(null);
        ((ComboBox) filterRow.getCell(GlobalSearchPresenter.ContainerProperty.ELEMENT).getComponent()).setValue(null);
        ((TextField) filterRow.getCell(GlobalSearchPresenter.ContainerProperty.NAME).getComponent()).clear();
    }

    // getUI() returns null when the view is detached, so polling can only be set while the view is
    // attached to a UI.
    private void setPolling(int pollInterval) {
        getUI().setPollInterval(pollInterval);
    }

    void stopPolling() {
        // A negative interval turns Vaadin UI polling off.
        setPolling(-1);
    }

    private boolean validateTextField() {
        // Once shown, validation stays visible until clearSearchPhrase hides it again; a failure
        // is only logged and reported as false.
        searchTextField.setValidationVisible(true);
        try {
            searchTextField.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            LOGGER.error("global search text validation error:{}", e.getMessage());
            return false;
        }
    }

    private Grid createGrid() {
        Grid grid = new Grid();
        grid.setSizeFull();
        grid.addStyleNames("hyperon-grid", "filter-grid");
        // Grid rows come straight from the presenter's container, so the filters added below act
        // on the same data the presenter fills.
        grid.setContainerDataSource(presenter.getContainer());
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        // The filter row is added after the data source is set, because header cells are looked up
        // by the container's property ids.
        addFilterRow(grid);

        setGridColumnWidths(grid);
        setColumnHeaders(grid);
        setConverters(grid);

        grid.setCellDescriptionGenerator(new GridDescriptionGenerator());
        grid.addItemClickListener(new ItemClickListener());
        return grid;
    }

    private void addFilterRow(Grid grid) {
        // Appended after the default caption row, so it sits at index 1, the index clearFilters
        // and updateAllFilters read.
        Grid.HeaderRow filterRow = grid.appendHeaderRow();

        filterRow.setStyleName("filter-row");
        addCategoryFilterComponent(filterRow);
        addElementFilterComponent(filterRow);
        addNameFilterComponent(filterRow);
    }

    private void addCategoryFilterComponent(Grid.HeaderRow filterRow) {
        Grid.HeaderCell categoryCell = filterRow.getCell(GlobalSearchPresenter.ContainerProperty.CATEGORY);
        categoryCell.setComponent(createCategoryFilterComboBox());
    }

    // Items are keyed by the enum constants, so getValue returns a GlobalSearchCategory or null.
    // The disabled new items keep typed text from becoming a value. CONTAINS matches typed text
    // anywhere in a caption.
    private ComboBox createCategoryFilterComboBox() {
        ComboBox comboBox = new ComboBox();

        comboBox.setNewItemsAllowed(false);
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        comboBox.addContainerProperty("category", GlobalSearchCategory.class, null);
        comboBox.addContainerProperty("caption", String.class, null);

        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            Item item = comboBox.addItem(category);
            item.getItemProperty("category").setValue(category);
            // The caption key comes from the lower-cased constant name; for example PARAMETER
            // gives "global.search.category.parameter".
            item.getItemProperty("caption").setValue(Messages.message("global.search.category." + category.toString().toLowerCase()));
        }
        comboBox.setSizeFull();
        comboBox.setItemCaptionPropertyId("caption");
        comboBox.addValueChangeListener(new FilterValueChangeListener());
        return comboBox;
    }

    private void addElementFilterComponent(Grid.HeaderRow filterRow) {
        Grid.HeaderCell elementCell = filterRow.getCell(GlobalSearchPresenter.ContainerProperty.ELEMENT);
        elementCell.setComponent(createElementFilterComboBox());
    }

    // Built like the category combo, but over GlobalSearchElement; for example
    // CONTEXT_ATTRIBUTE_NAME gives the key "global.search.element.context_attribute_name".
    private ComboBox createElementFilterComboBox() {
        ComboBox comboBox = new ComboBox();

        comboBox.setNewItemsAllowed(false);
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        comboBox.addContainerProperty("element", GlobalSearchElement.class, null);
        comboBox.addContainerProperty("caption", String.class, null);

        for (GlobalSearchElement element : GlobalSearchElement.values()) {
            Item item = comboBox.addItem(element);
            item.getItemProperty("element").setValue(element);
            item.getItemProperty("caption").setValue(Messages.message("global.search.element." + element.toString().toLowerCase()));
        }

        comboBox.setSizeFull();
        comboBox.setItemCaptionPropertyId("caption");
        comboBox.addValueChangeListener(new FilterValueChangeListener());
        return comboBox;

    }

    private void addNameFilterComponent(Grid.HeaderRow filterRow) {
        Grid.HeaderCell nameCell = filterRow.getCell(GlobalSearchPresenter.ContainerProperty.NAME);
        nameCell.setComponent(createNameFilterTextField());
    }

    private TextField createNameFilterTextField() {
        TextField textField = new TextField();

        textField.setNullRepresentation(null);
        textField.setSizeFull();
        textField.addValueChangeListener(new FilterValueChangeListener());
        return textField;
    }

    // Shared by all three filter widgets: any single change rebuilds every filter, so the
    // container always reflects the current state of all three.
    private class FilterValueChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            updateAllFilters();
        }
    }

    private void updateAllFilters() {
        // All container filters are dropped first and re-added only for non-empty widgets, so with
        // all three widgets empty every row shows.
        presenter.getContainer().removeAllContainerFilters();
        Grid.HeaderRow filterRow = grid.getHeaderRow(1);

        setCategoryFilter(filterRow.getCell(GlobalSearchPresenter.ContainerProperty.CATEGORY));
        setElementFilter(filterRow.getCell(GlobalSearchPresenter.ContainerProperty.ELEMENT));
        setNameFilter(filterRow.getCell(GlobalSearchPresenter.ContainerProperty.NAME));
    }

    private void setCategoryFilter(Grid.HeaderCell categoryCell) {
        GlobalSearchCategory category = (GlobalSearchCategory) ((ComboBox) categoryCell.getComponent()).getValue();
        if (category != null) {
            // ignoreCase is true and onlyMatchPrefix is false, so the constant name is matched
            // case-insensitively anywhere in the string form of the cell value.
            presenter.getContainer().addContainerFilter(GlobalSearchPresenter.ContainerProperty.CATEGORY, category.toString(), true, false);
        }
    }

    private void setElementFilter(Grid.HeaderCell elementCell) {
        GlobalSearchElement element = (GlobalSearchElement) ((ComboBox) elementCell.getComponent()).getValue();
        if (element != null) {
            // Same matching rules as the category filter, applied to the element column.
            presenter.getContainer().addContainerFilter(GlobalSearchPresenter.ContainerProperty.ELEMENT, element.toString(), true, false);
        }
    }

    private void setNameFilter(Grid.HeaderCell nameCell) {
        // Captured as final for the anonymous filter below; each rebuild creates a new filter
        // holding the text typed at that moment.
        final String value = ((TextField) nameCell.getComponent()).getValue();
        if (StringUtils.isNotEmpty(value)) {
            // Unlike the two combo filters, this match is case-sensitive. A row passes when either
            // the name or the text additional info contains the typed text; a matrix row's hidden
            // Integer parameter id is not matched. A row with no additional info can still pass on
            // its name.
            presenter.getContainer().addContainerFilter(new Container.Filter() {
                @Override
                public boolean passesFilter(Object o, Item item) throws UnsupportedOperationException {
                    GlobalSearchEntryDto.EntryNameWrapper nameWrapper = (GlobalSearchEntryDto.EntryNameWrapper) item.getItemProperty(GlobalSearchPresenter.ContainerProperty.NAME).getValue();
                    // StringUtils.contains returns false on a null name, and the instanceof test
                    // excludes null or non-text additional info.
                    return StringUtils.contains(nameWrapper.getName(), value) || nameWrapper.getAdditionalInfo() instanceof CharSequence && StringUtils.contains((CharSequence) nameWrapper.getAdditionalInfo(), value);
                }

                @Override
                public boolean appliesToProperty(Object o) {
                    // Tells the container the filter depends only on the NAME property.
                    return GlobalSearchPresenter.ContainerProperty.NAME == o;
                }
            });
        }
    }

    private void setGridColumnWidths(Grid grid) {
        // Category, element and count get fixed widths of 210, 200 and 100 px. Name and value
        // share the rest in a 1:2 ratio; for example, 900 px left over gives name 300 px and value
        // 600 px.
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.CATEGORY).setWidth(210.0);
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.ELEMENT).setWidth(200.0);
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.NAME).setExpandRatio(1);
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.COUNT).setWidth(100.0);
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.VALUE).setExpandRatio(2);
    }

    private void setColumnHeaders(Grid grid) {
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.CATEGORY).setHeaderCaption(Messages.message("global.search.job.table.column.category.caption"));
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.ELEMENT).setHeaderCaption(Messages.message("global.search.job.table.column.element.caption"));
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.NAME).setHeaderCaption(Messages.message("global.search.job.table.column.name.caption"));
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.COUNT).setHeaderCaption(Messages.message("global.search.job.table.column.count.caption"));
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.VALUE).setHeaderCaption(Messages.message("global.search.job.table.column.value.caption"));
    }

    // Only these three columns get converters; count and value are rendered with the grid's
    // default conversion.
    private void setConverters(Grid grid) {
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.CATEGORY).setConverter(new CategoryGridConverter());
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.ELEMENT).setConverter(new ElementGridConverter());
        grid.getColumn(GlobalSearchPresenter.ContainerProperty.NAME).setConverter(new NameGridConverter());
    }

    void showCategoryJobEnd(GlobalSearchCategory category, int entriesFound) {
        // The entry count is passed as a message argument; for example, 12 fills the placeholder
        // of "global.search.job.entries.found".
        categoryCheckBoxPanel.endJob(category, JobStatus.CORRECT, Messages.message("global.search.job.entries.found", entriesFound));
    }

    void showJobError(String errorMessage) {
        // Ends the job as ERROR for every category checked at the time of the call, whatever its
        // current status.
        for (GlobalSearchCategory category : categoryCheckBoxPanel.getCheckedCategories()) {
            showCategoryJobError(category, errorMessage);
        }
    }

    void showCategoryJobError(GlobalSearchCategory category, String errorMessage) {
        categoryCheckBoxPanel.endJob(category, JobStatus.ERROR, errorMessage);
    }

    void searchCategoryEndedWithWarning(GlobalSearchCategory category, int limit) {
        // The limit is passed as the message argument, and the job ends in WARNING rather than
        // CORRECT.
        categoryCheckBoxPanel.endJob(category, JobStatus.WARNING, Messages.message("global.search.job.limit.exceeded", limit));
    }

    // Restores the defaults: empty phrase with validation hidden, like-search on, the four initial
    // categories, no filters, cleared icons. It then asks the presenter to drop the previous
    // search.
    void setInitialState() {
        clearSearchPhrase();
        setLikeSearch(true);
        markInitialCategoriesChecked();
        clearFilters();
        resetJobStatuses();
        presenter.clearPreviousSearch();
    }

    // Restores a stored search. likeSearch must be non-null because setLikeSearch unboxes it, and
    // the configuration map must be non-null. A null status map resets the icons instead of
    // restoring them.
    void setCustomConfiguration(String searchPhrase, Boolean likeSearch, Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping,
                                Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        setSearchPhrase(searchPhrase);
        setLikeSearch(likeSearch);
        clearFilters();
        setCategoryCustomConfiguration(categoryToConfigurationMapping);
        if (categoryToJobStatusMapping == null) {
            resetJobStatuses();
        } else {
            setJobStatuses(categoryToJobStatusMapping);
        }
    }

    private void setCategoryCustomConfiguration(Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping) {
        // Walks every category constant rather than the map keys, so each category missing from
        // the map is explicitly unchecked.
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            if (categoryToConfigurationMapping.containsKey(category)) {
                CategoryConfiguration categoryConfiguration = categoryToConfigurationMapping.get(category);
                Collection<GlobalSearchElement> searchElements = categoryConfiguration.getSearchElements();
                categoryCheckBoxPanel.markElementsAsChecked(category, searchElements);
                for (GlobalSearchElement element : searchElements) {
                    // Extra settings are applied only to listed elements that carry them; other
                    // elements keep whatever the panel already holds.
                    if (categoryConfiguration.containsAdditionalConfig(element)) {
                        categoryCheckBoxPanel.setElementAdditionalConfigValues(category, element, categoryConfiguration.getAdditionalConfigAsMap(element));
                    }
                }
            } else {
                categoryCheckBoxPanel.markCategoryAsUnchecked(category);
            }
        }
    }

    private void markInitialCategoriesChecked() {
        // Clears every category before checking the defaults, so categories checked earlier do not
        // stay checked.
        categoryCheckBoxPanel.resetAllCategories();
        categoryCheckBoxPanel.markCategoriesAsChecked(getCheckedCategoriesOnInit());
    }

    private void setSearchPhrase(String searchPhrase) {
        searchTextField.setValue(searchPhrase);
    }

    private void clearSearchPhrase() {
        // Validation is hidden before clearing, so the now-empty field is not shown as invalid.
        searchTextField.setValidationVisible(false);
        searchTextField.clear();
    }

    String getSearchPhrase() {
        return searchTextField.getValue();
    }

    private void setLikeSearch(boolean value) {
        likeSearchCheckBox.setValue(value);
    }

    private void resetJobStatuses() {
        categoryCheckBoxPanel.resetJobStatusIcons();
    }

    boolean isLikeSearch() {
        return likeSearchCheckBox.getValue();
    }

    private void setJobStatuses(Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatusMapping) {
        // Only categories present in the map get a new status and description; the others keep
        // their current icons.
        for (Map.Entry<GlobalSearchCategory, JobStatusDto> entry : categoryToJobStatusMapping.entrySet()) {
            JobStatusDto jobStatusDto = entry.getValue();
            categoryCheckBoxPanel.setJobStatus(entry.getKey(), jobStatusDto.getJobStatus(), jobStatusDto.getDescription());
        }
    }

    Map<GlobalSearchCategory, Collection<GlobalSearchElement>> getCheckedCategoriesWithCorrespondingElements() {
        return categoryCheckBoxPanel.getCheckedCategoriesWithCheckedElements();
    }

    Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(GlobalSearchCategory category,
                                                                                     GlobalSearchElement element) {
        return categoryCheckBoxPanel.getAdditionalConfigValues(category, element);
    }

    private void showHistoryPopup(Collection<HistoricGlobalSearchDto> historicSearches) {
        // Passes this view to the popup, which can call back showHistoricEntry when an entry is
        // picked.
        HistoricSearchesPopUp searchesPopup = new HistoricSearchesPopUp(this, historicSearches, Messages.message("global.search.history.popup.title"),
                1350, 305);
        searchesPopup.open();
    }

    public boolean isSearchJobFinished() {
        // Returns true when no category is LOADING, including when the status map is empty. For
        // example {PARAMETER: CORRECT, FUNCTION: LOADING} gives false, and once FUNCTION ends it
        // gives true.
        for (Map.Entry<GlobalSearchCategory, JobStatusDto> entry : categoryCheckBoxPanel.getJobStatuses().entrySet()) {
            if (entry.getValue().getJobStatus() == JobStatus.LOADING) {
                return false;
            }
        }
        return true;
    }

    public void showHistoricEntry(HistoricGlobalSearchDto historicSearch) {
        presenter.showHistoricSearch(historicSearch);
    }

    Map<GlobalSearchCategory, JobStatusDto> getJobStatuses() {
        return categoryCheckBoxPanel.getJobStatuses();
    }

    JobStatusDto getCurrentJobStatus(GlobalSearchCategory category) {
        return categoryCheckBoxPanel.getJobStatus(category);
    }

    // Tooltip source for grid cells: category, element and count cells get none (null); other
    // cells get text from resolveDescription.
    private class GridDescriptionGenerator implements Grid.CellDescriptionGenerator {

        @Override
        public String getDescription(Grid.CellReference cellReference) {
            if (!isColumnWithoutDescription(cellReference.getPropertyId())) {
                return resolveDescription((GlobalSearchPresenter.ContainerProperty) cellReference.getPropertyId(), cellReference);
            }
            return null;
        }

        private boolean isColumnWithoutDescription(Object propertyId) {
            return GlobalSearchPresenter.ContainerProperty.CATEGORY.equals(propertyId) ||
                    GlobalSearchPresenter.ContainerProperty.ELEMENT.equals(propertyId) ||
                    GlobalSearchPresenter.ContainerProperty.COUNT.equals(propertyId);
        }

        private String resolveDescription(GlobalSearchPresenter.ContainerProperty property, Grid.CellReference cellReference) {
            // For name cells, context attribute names and domain attribute values show their
            // additional info, cast to String; every other element shows the plain name.
            if (GlobalSearchPresenter.ContainerProperty.NAME == property) {
                GlobalSearchEntryDto.EntryNameWrapper nameWrapper = (GlobalSearchEntryDto.EntryNameWrapper) cellReference.getValue();
                switch (nameWrapper.getSearchElement()) {
                    case CONTEXT_ATTRIBUTE_NAME:
                    case DOMAIN_ATTRIBUTE_VALUE:
                        return (String) nameWrapper.getAdditionalInfo();
                    default:
                        return nameWrapper.getName();
                }
            }
            // Other described columns are cast to String, so their values must be Strings or null.
            return (String) cellReference.getValue();
        }

    }

    // Opens the screen for a hit: only clicks on the name cell act, and the row's category picks
    // the navigation call.
    private class ItemClickListener implements ItemClickEvent.ItemClickListener {

        @Override
        public void itemClick(ItemClickEvent itemClickEvent) {
            if (GlobalSearchPresenter.ContainerProperty.NAME.equals(itemClickEvent.getPropertyId())) {
                Item item = itemClickEvent.getItem();
                GlobalSearchEntryDto.EntryNameWrapper nameWrapper = (GlobalSearchEntryDto.EntryNameWrapper) item.getItemProperty(GlobalSearchPresenter.ContainerProperty.NAME).getValue();
                GlobalSearchCategory category = (GlobalSearchCategory) item.getItemProperty(GlobalSearchPresenter.ContainerProperty.CATEGORY).getValue();

                switch (category) {
                    case PARAMETER_MATRIX:
                        // Matrix rows carry an Integer parameter id as additional info, so they
                        // navigate by id instead of by name.
                        presenter.navigateToParameter((Integer) nameWrapper.getAdditionalInfo());
                        break;
                    case PARAMETER:
                        presenter.navigateToParameter(nameWrapper.getName());
                        break;
                    case FUNCTION:
                        presenter.navigateToFunction(nameWrapper.getName());
                        break;
                    case DOMAIN:
                    case CONTEXT:
                        // Within domain and context rows, only the context attribute name element
                        // navigates to an attribute, with the additional info as the first
                        // argument and the name as the second. Every other element opens the type
                        // by name.
                        if (GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME == item.getItemProperty(GlobalSearchPresenter.ContainerProperty.ELEMENT).getValue()) {
                            presenter.navigateToSandboxAttribute((String) nameWrapper.getAdditionalInfo(), nameWrapper.getName());
                        } else {
                            presenter.navigateToSandboxType(nameWrapper.getName());
                        }
                        break;
                    default:
                        // Any category not listed above ends the click with
                        // UnsupportedOperationException.
                        throw new UnsupportedOperationException("not implemented category:" + category);
                }

            }
        }
    }

}
