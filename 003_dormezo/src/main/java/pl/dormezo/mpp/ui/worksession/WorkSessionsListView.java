/*
 * Builds a panel that lists work sessions in a multi-select grid and filters them in two layers.
 * The top row's code text field and element-type and operation checkbox groups decide which rows
 * the presenter supplies: the Show button and refresh() refill the data provider's backing list
 * from presenter.getSessions() or presenter.getWorkSessionsHeadersBy. Per-column filters held by
 * the FilterGrid then narrow that list in memory, through a predicate rebuilt on each
 * filterUpdated or filterRemoved callback. The dashboard button gathers both layers into a
 * SessionFilter, and updateFilters pushes a saved SessionFilter back into the fields and the
 * column filters. initBody's order matters, because the grid's selection listener and the filter
 * readers use the buttons and fields created before it.
 */
package pl.dormezo.mpp.ui.worksession;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBoxGroup;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.filter.SessionFilters;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter.SessionListingDto;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class WorkSessionsListView extends AbstractPanelView implements ListingFilterable {

    private static final Logger log = LoggerFactory.getLogger(WorkSessionsListView.class);

    private static final long serialVersionUID = 2624068450929295684L;
    /**
     * Pattern used to render both date columns as 24-hour date and time to the second; a formatter
     * is built from it on each cell render.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * These ids serve both as grid column ids and as keys for getFilterValue and updateFilter, so
     * addColumns, addFilters and every filter lookup must use the same constant.
     */
    private static final String PROPERTY_START_DATE = "startDate";
    private static final String PROPERTY_END_DATE = "endDate";
    private static final String PROPERTY_STATUS = "status";
    private static final String PROPERTY_ID = "id";
    private static final String PROPERTY_USER = "userName";
    private static final String PROPERTY_REMOTE = "remote";
    private static final String PROPERTY_DESCRIPTION = "description";

    /**
     * Marked transient, so it is left out when the view is serialized.
     */
    private transient WorkSessionListPresenter presenter;
    private FilterGrid<SessionListingDto> sessionGrid;
    /**
     * Wraps the list that the grid displays; reloads clear and refill this same list in place
     * instead of installing a new provider, so the provider's filter set in filter() carries over
     * to each reload.
     */
    private ListDataProvider<SessionListingDto> sessionDataProvider;

    /**
     * The top-row fields below are used only for the presenter query, not for the in-memory column
     * predicate.
     */
    private TextField codeField;
    private CheckBoxGroup<MpElementType> typeField;
    private CheckBoxGroup<MpOperation> operationField;
    /**
     * Hidden until the selection holds at least one PUBLISHED session.
     */
    private Button parametersBtn;
    private Button functionsBtn;

    private Button toDashboardButton;

    /**
     * Package-private; builds the whole panel at once, so every field is set before the
     * constructor returns.
     */
    WorkSessionsListView(WorkSessionListPresenter workSessionListPresenter) {
        super(Messages.message("treeMenu.workSession.list"));
        presenter = workSessionListPresenter;
        initBody();
    }

    protected void initBody() {
        addButtons();
        initFilterSection();
        initSessionsTable();
    }

    private void addButtons() {
        addButton(getDashboardButton());
        buildButtons();
    }

    private Button getDashboardButton() {
        // The intersection cast makes the lambda Serializable. On click, the current filter state
        // is serialized by the presenter into a non-global ParameterFilterDto named after the list
        // caption, which is then handed to the dashboard factory.
        toDashboardButton = Buttons.toDashboardPanelBtn(Messages.message("workSession.dashboard"), (Button.ClickListener & Serializable) event -> {
            ParameterFilterDto dto = new ParameterFilterDto();
            dto.setGlobal(false);
            dto.setName(Messages.message("treeMenu.workSession.list"));
            dto.setFilter(presenter.serialize(createSessionFilter()));
            RedesignedComponentsFactory.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
        });
        return toDashboardButton;
    }

    private SessionFilter createSessionFilter() {
        // Top-row values go into the constructor and the column filter values are chained on, each
        // cast to the type its column filter holds.
        SessionFilter sessionFilter = new SessionFilter(
                codeField.getValue(),
                typeField.getValue(),
                operationField.getValue())
                .withUserName((String) sessionGrid.getFilterValue(PROPERTY_USER))
                .withStatus((WorkSessionStatus) sessionGrid.getFilterValue(PROPERTY_STATUS))
                .withDescription((String) sessionGrid.getFilterValue(PROPERTY_DESCRIPTION))
                .withId((String) sessionGrid.getFilterValue(PROPERTY_ID));
        // Either end of a date range may be null and is passed on unchanged; filter() treats a
        // null end as unbounded.
        DateRange startDateFilter = (DateRange) sessionGrid.getFilterValue(PROPERTY_START_DATE);
        sessionFilter.withStartDateFrom(startDateFilter.getBeginDate())
                .withStartDateTo(startDateFilter.getEndDate());

        DateRange endDateFilter = (DateRange) sessionGrid.getFilterValue(PROPERTY_END_DATE);
        sessionFilter.withEndDateFrom(endDateFilter.getBeginDate())
                .withEndDateTo(endDateFilter.getEndDate());
        return sessionFilter;
    }

    private void initFilterSection() {
        HorizontalLayout filterLayout = new HorizontalLayout();
        // MarginInfo arguments run top, right, bottom, left, so only a bottom margin separates the
        // filters from the grid.
        filterLayout.setMargin(new MarginInfo(false, false, true, false));

        addFirstRowWithFilterFields(filterLayout);
        HorizontalLayout secondRow = addSecondRowWithButtons();

        filterLayout.addComponent(secondRow);
        // Puts the button row at the bottom of its cell in the filter row.
        filterLayout.setComponentAlignment(secondRow, Alignment.BOTTOM_LEFT);
        this.addComponent(filterLayout);
    }

    private HorizontalLayout addSecondRowWithButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        // SHOW button
        Button search = Buttons.basicButton(Messages.message("workSession.show.button"));
        // Show reloads rows from the presenter using the top-row fields; column filters stay in
        // force because the provider's predicate is kept.
        search.addClickListener((Button.ClickListener & Serializable) event -> updateWithFiltersAndSort());
        buttonsLayout.addComponent(search);
        // RESET button
        Button reset = Buttons.basicButton(Messages.message("workSession.reset.button"));
        reset.addClickListener((Button.ClickListener & Serializable) event -> resetClicked());
        buttonsLayout.addComponent(reset);
        // PARAMETERS button
        parametersBtn = Buttons.basicButton(Messages.message("workSession.parameters.button"));
        // Passes the whole current selection, which may also hold non-PUBLISHED sessions next to
        // the PUBLISHED one that made the button visible.
        parametersBtn.addClickListener((Button.ClickListener & Serializable) event -> presenter.showParameters(sessionGrid.getSelectedItems()));
        // Starts hidden; setPublishedSessionAdditionalButtonsVisibility toggles it from the
        // selection listener.
        parametersBtn.setVisible(false);
        buttonsLayout.addComponent(parametersBtn);
        // FUNCTIONS button
        functionsBtn = Buttons.basicButton(Messages.message("workSession.functions.button"));
        functionsBtn.addClickListener((Button.ClickListener & Serializable) event -> presenter.showFunctions(sessionGrid.getSelectedItems()));
        functionsBtn.setVisible(false);
        buttonsLayout.addComponent(functionsBtn);
        return buttonsLayout;
    }

    private void addFirstRowWithFilterFields(HorizontalLayout filterLayout) {
        codeField = new TextField(Messages.message("workSession.properties.elementCode"));
        filterLayout.addComponent(codeField);

        typeField = initTypeFiled();
        filterLayout.addComponent(typeField);

        operationField = initOperationField();
        filterLayout.addComponent(operationField);
    }

    private CheckBoxGroup<MpOperation> initOperationField() {
        CheckBoxGroup<MpOperation> checkBoxOperationField = new CheckBoxGroup<>(Messages.message("workSession.properties.operationType"));
        checkBoxOperationField.addStyleName("horizontal");
        checkBoxOperationField.setItems(MpOperation.values());
        // Checkbox captions come from the localized enum messages, not from the enum names.
        checkBoxOperationField.setItemCaptionGenerator(Messages::enumMessage);
        return checkBoxOperationField;
    }

    private CheckBoxGroup<MpElementType> initTypeFiled() {
        CheckBoxGroup<MpElementType> checkBoxTypeField = new CheckBoxGroup<>(Messages.message("workSession.properties.elementType"));
        checkBoxTypeField.addStyleName("horizontal");
        checkBoxTypeField.setItems(MpElementType.values());
        checkBoxTypeField.setItemCaptionGenerator(Messages::enumMessage);
        return checkBoxTypeField;
    }

    private void initSessionsTable() {
        // The grid gets this view as its ListingFilterable, which is how filterUpdated and
        // filterRemoved reach filter() below.
        sessionGrid = new FilterGrid<>(this);
        sessionGrid.setSizeFull();
        sessionGrid.addStyleName("session-list");
        sessionGrid.setFooterVisible(false);
        sessionGrid.setColumnReorderingAllowed(false);
        // Columns are added before addFilters because each filter configuration refers to a column
        // by the id set in addColumns.
        addSelectionMode(sessionGrid);
        addColumns(sessionGrid);
        sessionDataProvider = createSessionDataProvider();
        sessionGrid.setDataProvider(sessionDataProvider);
        addFilters(sessionGrid);
        // Status starts filtered to OPEN, so only open sessions show at first.
        initDefaultFilters();
        // A row click reports just that row's id to the presenter, apart from the checkbox
        // selection.
        sessionGrid.addItemClickListener((ItemClickListener<SessionListingDto>) event -> presenter.itemSelected(event.getItem().getId()));
        // OPEN rows get the "new-element" style and REJECTED rows get "deleted-element"; returning
        // null adds no style for any other status.
        sessionGrid.setStyleGenerator((StyleGenerator<SessionListingDto>) dto -> {
            WorkSessionStatus operation = dto.getStatus();
            if (WorkSessionStatus.OPEN.equals(operation)) {
                return "new-element";
            } else if (WorkSessionStatus.REJECTED.equals(operation)) {
                return "deleted-element";
            }
            return null;
        });
        this.addComponent(sessionGrid);
        // Gives the grid a 0.5 content ratio within the panel.
        this.setContentRatio(sessionGrid, 0.5f);
    }

    private void addSelectionMode(FilterGrid<SessionListingDto> sessionGrid) {
        sessionGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        // Reacts to the full selection each time: choosing one OPEN and one PUBLISHED session
        // shows both extra buttons, and deselecting the PUBLISHED one hides them again.
        sessionGrid.getSelectionModel().addSelectionListener((SelectionListener<SessionListingDto>) event -> {
            setPublishedSessionAdditionalButtonsVisibility(event.getAllSelectedItems()
                    .stream()
                    .anyMatch(dto -> WorkSessionStatus.PUBLISHED == dto.getStatus()));
        });
    }

    private void setPublishedSessionAdditionalButtonsVisibility(boolean visible) {
        parametersBtn.setVisible(visible);
        functionsBtn.setVisible(visible);
    }

    private ListDataProvider<SessionListingDto> createSessionDataProvider() {
        // The initial rows are all sessions the presenter returns; this list is later cleared and
        // refilled through getItems().
        return new ListDataProvider<>(presenter.getSessions());
    }

    private void addColumns(FilterGrid<SessionListingDto> sessionGrid) {
        Grid.Column<SessionListingDto, String> userNameColumn = sessionGrid.addColumn(SessionListingDto::getUserName)
                .setCaption(getCaption("workSession.list.properties.user"))
                .setExpandRatio(12);
        userNameColumn.setId(PROPERTY_USER);

        // The start-date renderer has no null check, so every session must have a start date;
        // filter() dereferences it too.
        Grid.Column<SessionListingDto, LocalDateTime> startDateColumn = sessionGrid.addColumn(SessionListingDto::getStartDate,
                (ValueProvider<LocalDateTime, String> & Serializable) dateTime -> dateTime.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)))
                .setCaption(getCaption("workSession.list.properties.startDate"))
                .setWidth(200)
                .setSortable(true);
        startDateColumn.setId(PROPERTY_START_DATE);

        Grid.Column<SessionListingDto, LocalDateTime> endDateColumn = sessionGrid.addColumn(SessionListingDto::getEndDate,
                (ValueProvider<LocalDateTime, String> & Serializable) dateTime -> {
                    LocalDateTime endDate = dateTime;
                    // A session with no end date gets an empty cell instead of a formatting error.
                    return endDate == null ? null : endDate.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
                })
                .setCaption(getCaption("workSession.list.properties.endDate"))
                .setWidth(200)
                .setSortable(true);
        endDateColumn.setId(PROPERTY_END_DATE);

        // Only the start date, end date and id columns are marked sortable here.
        Grid.Column<?, ?> idColumn = sessionGrid.addColumn(SessionListingDto::getId)
                .setCaption(getCaption("workSession.list.properties.id"))
                .setExpandRatio(10)
                .setSortable(true);
        idColumn.setId(PROPERTY_ID);
        // Shows localized status text, while the status filter compares the enum values
        // themselves.
        Grid.Column<SessionListingDto, String> statusColumn = sessionGrid.addColumn((ValueProvider<SessionListingDto, String> & Serializable) dto -> Messages.enumMessage(dto.getStatus()))
                .setCaption(getCaption("workSession.list.properties.status"))
                .setExpandRatio(10);
        statusColumn.setId(PROPERTY_STATUS);

        Grid.Column<?, ?> remoteColumn = sessionGrid.addColumn(SessionListingDto::isRemote)
                .setCaption(getCaption("workSession.list.properties.remoteSession"))
                .setExpandRatio(10);
        remoteColumn.setId(PROPERTY_REMOTE);

        Grid.Column<SessionListingDto, String> descriptionColumn = sessionGrid.addColumn(SessionListingDto::getDescription)
                .setCaption(getCaption("workSession.list.properties.description"))
                .setExpandRatio(40)
                .setDescriptionGenerator(SessionListingDto::getDescription);
        descriptionColumn.setId(PROPERTY_DESCRIPTION);
    }

    private String getCaption(String messageKey) {
        // Column captions are localized and upper-cased.
        return Messages.message(messageKey).toUpperCase();
    }

    private void addFilters(FilterGrid<SessionListingDto> sessionGrid) {
        // User, id and description get text filters, the two dates get range filters, status gets
        // a combo of the presenter's statuses, and remote gets a false/true combo captioned by
        // toString.
        sessionGrid.addFilters(new FilterConfiguration.Builder().columnId(PROPERTY_USER).create(),
                new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_START_DATE).create(),
                new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_END_DATE).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_ID).create(),
                new ComboBoxFilterConfiguration.Builder<WorkSessionStatus>()
                        .values(presenter.getStatuses())
                        .captionGenerator(Messages::enumMessage)
                        .columnId(PROPERTY_STATUS)
                        .create(),
                new ComboBoxFilterConfiguration.Builder<Boolean>().values(Arrays.asList(Boolean.FALSE, Boolean.TRUE))
                        .captionGenerator((ItemCaptionGenerator<Boolean> & Serializable) value -> value.toString())
                        .columnId(PROPERTY_REMOTE)
                        .create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_DESCRIPTION).create());
    }

    private void initDefaultFilters() {
        // Used both at start-up and on reset to return the status filter to OPEN.
        sessionGrid.updateFilter(PROPERTY_STATUS, WorkSessionStatus.OPEN);
    }

    /**
     * Restores a saved filter: the provider filter is cleared, the top fields are set, rows are
     * reloaded, then the column filters are applied. Status is always set, so a null status clears
     * it; the date, id and description filters change only when the saved value is present; user
     * name and remote are not restored here.
     */
    void updateFilters(SessionFilters filter) {
        sessionDataProvider.clearFilters();

        SessionFilter sessionFilter = filter.getSessionFilter();
        codeField.setValue(sessionFilter.getCode());
        typeField.setValue(sessionFilter.getTypes());
        operationField.setValue(sessionFilter.getOperations());
        updateWithFiltersAndSort();

        sessionGrid.updateFilter(PROPERTY_STATUS, sessionFilter.getStatus());
        if (sessionFilter.getStartDateFrom() != null || sessionFilter.getStartDateTo() != null) {
            sessionGrid.updateFilter(PROPERTY_START_DATE, DateRange.between(sessionFilter.getStartDateFrom(), sessionFilter.getStartDateTo()));
        }
        if (sessionFilter.getEndDateFrom() != null || sessionFilter.getEndDateTo() != null) {
            sessionGrid.updateFilter(PROPERTY_END_DATE, DateRange.between(sessionFilter.getEndDateFrom(), sessionFilter.getEndDateTo()));
        }
        if (sessionFilter.getId() != null) {
            sessionGrid.updateFilter(PROPERTY_ID, sessionFilter.getId());
        }
        if (sessionFilter.getDescription() != null) {
            sessionGrid.updateFilter(PROPERTY_DESCRIPTION, sessionFilter.getDescription());
        }
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    private void filter() {
        sessionDataProvider.clearFilters();
        // The predicate reads every filter value from the grid each time it runs instead of
        // capturing them, so it tracks the grid's current filter values. A row must pass all seven
        // checks.
        sessionDataProvider.setFilter((SerializablePredicate<SessionListingDto> & Serializable) dto -> {
            String usernameFilter = normalizeValue((String) sessionGrid.getFilterValue(PROPERTY_USER));
            DateRange startDateFilter = (DateRange) sessionGrid.getFilterValue(PROPERTY_START_DATE);
            DateRange endDateFilter = (DateRange) sessionGrid.getFilterValue(PROPERTY_END_DATE);
            String idFilter = (String) sessionGrid.getFilterValue(PROPERTY_ID);
            WorkSessionStatus statusFilter = (WorkSessionStatus) sessionGrid.getFilterValue(PROPERTY_STATUS);
            Boolean remoteFilter = (Boolean) sessionGrid.getFilterValue(PROPERTY_REMOTE);
            String descriptionFilter = normalizeValue((String) sessionGrid.getFilterValue(PROPERTY_DESCRIPTION));
            // Both sides are lower-cased and a missing filter becomes "", which every string
            // contains, so an empty user or description filter lets every row through.
            return normalizeValue(dto.getUserName()).contains(usernameFilter)
                    && normalizeValue(dto.getDescription()).contains(descriptionFilter)
                    && startDateFilterMatches(startDateFilter, dto.getStartDate().toLocalDate())
                    && endDateFilterMatches(endDateFilter, dto.getEndDate())
                    && idFilterMatches(idFilter, dto.getId())
                    && statusFilterMatches(statusFilter, dto.getStatus())
                    && remoteFilterMatches(remoteFilter, dto.isRemote());
        });
    }

    /**
     * Turns null into "" so the contains checks never see null.
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * Both bounds are inclusive and only the date part counts: with begin set to a day D and no
     * end, a session starting at 23:59 on D matches.
     */
    private boolean startDateFilterMatches(DateRange startDateFilter, LocalDate dtoStartDate) {
        boolean filterMatches = true;
        if (startDateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(startDateFilter.getBeginDate(), dtoStartDate);
        }
        if (startDateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(startDateFilter.getEndDate(), dtoStartDate);
        }
        return filterMatches;
    }

    private boolean endDateFilterMatches(DateRange endDateFilter, LocalDateTime dtoEndDate) {
        boolean filterMatches = true;
        // Sessions with no end date always pass the end-date filter, whatever range is set.
        if (dtoEndDate == null) {
            return true;
        }
        if (endDateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(endDateFilter.getBeginDate(), dtoEndDate.toLocalDate());
        }
        if (endDateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(endDateFilter.getEndDate(), dtoEndDate.toLocalDate());
        }
        return filterMatches;
    }

    private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
    }

    private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
    }

    private boolean idFilterMatches(String idFilter, int dtoId) {
        // Id filtering is a prefix match on the decimal id: "12" matches 12, 120 and 1234 but not
        // 312. A null or non-numeric filter is ignored because isCreatable returns false for it.
        return !NumberUtils.isCreatable(idFilter) || String.valueOf(dtoId).startsWith(idFilter);
    }

    private boolean statusFilterMatches(WorkSessionStatus statusFilter, WorkSessionStatus dtoStatus) {
        // A null filter accepts every status; otherwise the enum constants must be the same.
        return statusFilter == null || statusFilter == dtoStatus;
    }

    private boolean remoteFilterMatches(Boolean remoteFilter, boolean dtoRemote) {
        // The null check comes first because == with the primitive unboxes remoteFilter.
        return remoteFilter == null || remoteFilter == dtoRemote;
    }

    /**
     * Reset empties the top-row fields, refills the backing list with every session, and puts the
     * status filter back to OPEN.
     */
    private void resetClicked() {
        log.info("btn reset session pressed");
        codeField.setValue("");
        typeField.clear();
        operationField.clear();
        sessionDataProvider.getItems().clear();
        sessionDataProvider.getItems().addAll(presenter.getSessions());
        initDefaultFilters();
    }

    private void updateWithFiltersAndSort() {
        // The checkbox selections are copied into lists for the presenter query; a null value
        // leaves its list empty.
        List<MpElementType> types = new ArrayList<>();
        if (typeField.getValue() != null) {
            types.addAll(typeField.getValue());
        }
        List<MpOperation> operations = new ArrayList<>();
        if (typeField.getValue() != null) {
            operations.addAll(operationField.getValue());
        }
        sessionDataProvider.getItems().clear();
        // With a blank code and no types or operations chosen, all sessions are loaded; any one of
        // them set switches to the presenter's filtered query.
        if (!StringUtils.isNotBlank(codeField.getValue()) && types.isEmpty() && operations.isEmpty()) {
            sessionDataProvider.getItems().addAll(presenter.getSessions());
        } else {
            sessionDataProvider.getItems().addAll(presenter.getWorkSessionsHeadersBy(
                    codeField.getValue(), types, operations));
        }
        // Makes the grid re-read the refilled list, which reapplies the column predicate.
        sessionDataProvider.refreshAll();
    }

    /**
     * Public entry point for a reload that uses the current top-row fields.
     */
    public void refresh() {
        updateWithFiltersAndSort();
    }
}
