/*
 * Shows the user list as a filterable grid with buttons to create, import and export users. A
 * ListDataProvider wraps the list returned by the presenter, and refreshGrid refills that same
 * list in place. Every filter change rebuilds one predicate that reads all six column filters from
 * the grid and combines them with AND. Row clicks and the new and import buttons call the
 * presenter, while export starts a progress window directly with the presenter's user service.
 * Column ids double as filter keys, so each PROPERTY constant must agree across addColumns,
 * addFilters and filter.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Button;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.authorization.users.export.UsersExporterProgressWindow;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

class UsersListView extends AbstractPanelView implements ListingFilterable {

    private static final long serialVersionUID = -2136939883498019966L;

    private static final Logger LOGGER = LoggerFactory.getLogger(UsersListView.class);

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String PROPERTY_LOGIN = "login";

    private static final String PROPERTY_FNAME = "firstName";

    private static final String PROPERTY_LNAME = "lastName";

    private static final String PROPERTY_CREATE_DATE = "createDate";

    private static final String PROPERTY_STATUS = "status";

    private static final String PROPERTY_ROLES = "roles";

    private transient UsersListPresenter presenter;

    private VerticalLayout mainLayout;

    private FilterGrid<UsersListPresenter.UserListingDto> usersGrid;

    /**
     * Shared by the grid, refreshGrid and filter. Its item collection is the list from
     * presenter.getUsers at construction, which is later mutated in place.
     */
    private ListDataProvider<UsersListPresenter.UserListingDto> dataProvider;

    UsersListView(UsersListPresenter presenter) {
        super(Messages.message("settings.users.title"));
        this.presenter = presenter;
        initComponents();
    }

    private void initComponents() {
        setSizeFull();

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        createButtons();

        usersGrid = createUserGrid();
        mainLayout.addComponent(usersGrid);
        // The grid is the only child of mainLayout, since the buttons go through addButton, so any
        // nonzero ratio gives it all remaining vertical space.
        mainLayout.setExpandRatio(usersGrid, 0.5f);

        addComponent(mainLayout);
    }

    private FilterGrid<UsersListPresenter.UserListingDto> createUserGrid() {
        FilterGrid<UsersListPresenter.UserListingDto> createdUsersGrid = new FilterGrid<>(this);
        createdUsersGrid.setSizeFull();
        createdUsersGrid.addStyleName("with-hoover");
        createdUsersGrid.setFooterVisible(false);
        createdUsersGrid.setColumnReorderingAllowed(false);

        // The provider is created and stored before columns and filters are added, so refreshGrid
        // and filter act on the same instance the grid displays.
        dataProvider = createDataProvider();
        createdUsersGrid.setDataProvider(dataProvider);
        addColumns(createdUsersGrid);
        // Adds one filter per column, keyed by column id. Creation date gets a begin/end range,
        // status gets a combo box over every UserStatus constant, and the rest are text fields
        // whose values filter casts to String.
        createdUsersGrid.addFilters(
                new FilterConfiguration.Builder().columnId(PROPERTY_LOGIN).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_FNAME).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_LNAME).create(),
                new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_CREATE_DATE)
                        .create(),
                new ComboBoxFilterConfiguration.Builder<UserStatus>()
                        .values(presenter.getStatuses())
                        .captionGenerator((ItemCaptionGenerator<UserStatus> & Serializable)
                                (UserStatus item) -> item.toString())
                        .columnId(PROPERTY_STATUS).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_ROLES).create());

        // The intersection cast makes the listener Serializable, as Vaadin may serialize
        // components with the session. A click on any cell opens that row's user by id.
        createdUsersGrid.addItemClickListener((ItemClickListener<UsersListPresenter.UserListingDto> & Serializable)
                event -> presenter.editUser((event.getItem().getId())));
        return createdUsersGrid;
    }

    private ListDataProvider<UsersListPresenter.UserListingDto> createDataProvider() {
        return new ListDataProvider<>(presenter.getUsers());
    }

    private void addColumns(FilterGrid<UsersListPresenter.UserListingDto> usersGrid) {
        usersGrid.addColumn(UsersListPresenter.UserListingDto::getLogin)
                .setCaption(getCaption("settings.users.properties.login"))
                .setId(PROPERTY_LOGIN);

        usersGrid.addColumn(UsersListPresenter.UserListingDto::getFirstName)
                .setCaption(getCaption("settings.users.properties.firstName"))
                .setId(PROPERTY_FNAME);

        usersGrid.addColumn(UsersListPresenter.UserListingDto::getLastName)
                .setCaption(getCaption("settings.users.properties.lastName"))
                .setId(PROPERTY_LNAME);

        // The formatter is built for each rendered cell and shows year, month, day and 24-hour
        // time down to seconds.
        usersGrid.addColumn(UsersListPresenter.UserListingDto::getCreateDateTime, (ValueProvider<LocalDateTime, String> & Serializable)
                (value) -> value.format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)))
                .setCaption(getCaption("settings.users.properties.creationDate"))
                .setWidth(200)
                .setId(PROPERTY_CREATE_DATE);

        usersGrid.addColumn(UsersListPresenter.UserListingDto::getStatus)
                .setCaption(getCaption("settings.users.properties.status"))
                .setId(PROPERTY_STATUS);

        // The role-code set has no order, so codes are sorted naturally before joining with
        // commas. For example, roles B and A display as "A,B", and a user with no roles gets an
        // empty cell.
        usersGrid.addColumn(UsersListPresenter.UserListingDto::getRoles, (ValueProvider<Set<String>, String> & Serializable)
                (value) -> value
                        .stream()
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.joining(",")))
                .setCaption(getCaption("settings.users.properties.roles"))
                .setId(PROPERTY_ROLES);
    }

    /**
     * Uses toUpperCase without a locale, so the default locale's case rules apply to every header.
     */
    private String getCaption(String messageKey) {
        return Messages.message(messageKey).toUpperCase();
    }

    private void createButtons() {
        addButton(UIToolKit.newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.new"))
                .withIcon(VaadinIcons.PLUS)
                .withWidth("100px")
                .withToolTip(Messages.message("settings.users.tooltips.new"))
                .withClickListener((Button.ClickListener & Serializable) event -> presenter.createNewUser())
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build());

        addButton(createImportButton());
        addButton(createExportButton());

        buildButtons();
    }

    private Button createImportButton() {
        Button importButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.importFromXlsx"))
                .withClickListener((Button.ClickListener & Serializable) event -> presenter.importUsers())
                .requireRight(SystemRights.SYSCONFIG_USERS_W.name())
                .build();

        // The builder chain sets no tooltip, so the caption is reused as the description.
        importButton.setDescription(importButton.getCaption());
        importButton.setIcon(VaadinIcons.DOWNLOAD);
        return importButton;
    }

    private Button createExportButton() {
        Button downloadBtn = UIToolKit.newButton()
                .withCaption(Messages.message("common.exportToXLSx"))
                .build();
        // A new export window is created on each click. Any exception from start is logged with
        // its stack trace and reported as an error notification rather than propagating to the UI.
        downloadBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            UsersExporterProgressWindow progressBar = new UsersExporterProgressWindow(presenter.getService());
            try {
                progressBar.start();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"),
                        Messages.message("settings.users.export.error"), Notification.Type.ERROR_MESSAGE);
            }
        });
        downloadBtn.setIcon(VaadinIcons.UPLOAD);
        return downloadBtn;
    }

    /**
     * Refills the provider's own collection instead of replacing the provider, so the grid and any
     * active filter predicate stay attached. refreshAll then redraws the grid. This requires the
     * list from getUsers to be modifiable.
     */
    void refreshGrid() {
        dataProvider.getItems().clear();
        dataProvider.getItems().addAll(presenter.getUsers());
        dataProvider.refreshAll();
    }

    /**
     * Both callbacks ignore which property changed and rebuild the predicate from every filter's
     * current value.
     */
    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    private void filter() {
        // clearFilters drops the previous predicate, so only the new combined one applies rather
        // than stacking with older ones.
        dataProvider.clearFilters();
        // Filter values are read inside the predicate, so they are fetched again for every row
        // each time the provider evaluates it.
        dataProvider.setFilter((SerializablePredicate<UsersListPresenter.UserListingDto> & Serializable) item -> {
            UsersListPresenter.UserListingDto dto = item;
            // Each cast matches the filter type configured in createUserGrid: text filters give
            // String, the date filter a DateRange, and the status combo a UserStatus.
            String loginFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_LOGIN));
            String firstNameFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_FNAME));
            String lastNameFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_LNAME));
            DateRange dateFilter = (DateRange) usersGrid.getFilterValue(PROPERTY_CREATE_DATE);
            UserStatus statusFilter = (UserStatus) usersGrid.getFilterValue(PROPERTY_STATUS);
            String roleFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_ROLES));
            // Text filters are case-insensitive substring matches, and an unset text filter
            // becomes "", which matches any value. An empty role filter also matches users
            // without roles. The creation-date filter value is expected to be a non-null DateRange.
            return normalizeValue(dto.getLogin()).contains(loginFilter)
                    && normalizeValue(dto.getFirstName()).contains(firstNameFilter)
                    && normalizeValue(dto.getLastName()).contains(lastNameFilter)
                    && (roleFilter.isEmpty() || dto.getRoles().stream()
                    .anyMatch((role) -> normalizeValue(role).contains(roleFilter)))
                    && dateRangeFilterMatches(dateFilter, dto.getCreateDateTime().toLocalDate())
                    && statusFilterMatches(statusFilter, dto.getStatus());
        });
    }

    /**
     * Null becomes "" and text is lowercased in the default locale. A null login therefore matches
     * only an empty filter, and filter "MIN" matches login "Admin2".
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * Inclusive bound: the end date itself counts as within range.
     */
    private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
    }

    private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
    }

    /**
     * Each bound is optional and inclusive, and is compared on the date part only. A user created
     * late on the end date still matches, and a range with both bounds null matches everyone.
     */
    private boolean dateRangeFilterMatches(DateRange dateFilter, LocalDate dtoCreateDate) {
        boolean filterMatches = true;
        if (dateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(dateFilter.getBeginDate(), dtoCreateDate);
        }
        if (dateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(dateFilter.getEndDate(), dtoCreateDate);
        }
        return filterMatches;
    }

    /**
     * A null status, meaning nothing is chosen in the combo, matches every row; otherwise the enum
     * constants must be identical.
     */
    private boolean statusFilterMatches(UserStatus statusFilter, UserStatus dtoStatus) {
        return statusFilter == null || statusFilter == dtoStatus;
    }
}
