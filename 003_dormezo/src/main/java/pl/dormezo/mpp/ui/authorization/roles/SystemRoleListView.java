/*
 * Panel listing all system roles in a filterable grid, with buttons to create, import and export
 * roles. Rows come from the presenter into a ListDataProvider, and clicking a row hands that role
 * to the presenter for editing. Each change to a header filter rebuilds one predicate that reads
 * all four filter values and keeps a row only when every one matches. refreshTable swaps the
 * provider's items in place, so filters and sorting stay attached to the same provider.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.authorization.roles.export.RolesExporterProgressWindow;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

class SystemRoleListView extends AbstractOldPanelView implements ListingFilterable {

    private static final long serialVersionUID = -1300997927691108856L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemRoleListView.class);
    /**
     * Length in characters above which the joined user logins are shown in a popup cell instead of
     * a plain label.
     */
    private static final int MAX_CHARS_OF_USER_LIST = 100;
    /**
     * Marked transient, so it is left out when the view is serialised.
     */
    private transient SystemRoleListPresenter presenter;

    private VerticalLayout mainLayout;
    private FilterGrid<SystemRole> rolesGrid;
    private ListDataProvider<SystemRole> rolesDataProvider;

    SystemRoleListView(SystemRoleListPresenter presenter) {
        super(Messages.message("settings.roles.title"));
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
        initRolesTable();

        addComponent(mainLayout);
    }

    private void initRolesTable() {
        rolesGrid = new FilterGrid<>(this);
        rolesGrid.setSizeFull();
        rolesGrid.addStyleName("with-hoover");
        rolesGrid.setFooterVisible(false);
        rolesGrid.setColumnReorderingAllowed(false);

        // The provider wraps the presenter's list directly, and refreshTable later clears and
        // refills that same collection.
        rolesDataProvider = new ListDataProvider<>(presenter.getRoles());
        // The intersection casts make lambdas and method references Serializable, so they can be
        // serialised with the component.
        rolesDataProvider.setSortOrder((ValueProvider<SystemRole, String> & Serializable) SystemRole::getCode, SortDirection.ASCENDING);
        rolesGrid.setDataProvider(rolesDataProvider);

        addColumns(rolesGrid);
        // These column ids must match the ids set in addColumns and the names read back in
        // filter(). createDate uses DateFilterConfiguration, whose value filter() reads as a
        // LocalDate.
        rolesGrid.addFilters(new FilterConfiguration.Builder()
                        .columnId("code")
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("description")
                        .create(),
                new DateFilterConfiguration.Builder()
                        .columnId("createDate")
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId("users")
                        .create()
        );
        // Any row click opens that role on the management page through the presenter.
        rolesGrid.addItemClickListener((ItemClickListener<SystemRole> & Serializable) event -> presenter.editRole(event.getItem()));


        mainLayout.addComponent(rolesGrid);
        mainLayout.setExpandRatio(rolesGrid, 0.5f);
    }

    private void addColumns(FilterGrid<SystemRole> rolesGrid) {
        rolesGrid.addColumn((ValueProvider<SystemRole, String> & Serializable) SystemRole::getCode)
                .setCaption(getCaption("settings.roles.properties.code"))
                .setExpandRatio(3)
                .setId("code");

        rolesGrid.addColumn((ValueProvider<SystemRole, String> & Serializable) SystemRole::getDescription)
                .setCaption(getCaption("settings.roles.properties.description"))
                .setExpandRatio(7)
                .setId("description");

        // Shows the creation Date as a LocalDate in the JVM default zone, so only the day is
        // displayed and later compared.
        rolesGrid.addColumn((ValueProvider<SystemRole, LocalDate> & Serializable)
                role -> convertToLocalDate(role.getCreateDate()))
                .setCaption(getCaption("settings.roles.properties.creationDate"))
                .setWidth(160.0)
                .setId("createDate");

        // Users are sorted with UserUtils.userLoginComparator and their logins joined with ", ",
        // so logins b and a give "a, b". A string longer than MAX_CHARS_OF_USER_LIST goes to
        // UIToolKit.createCellWithPopup with the role code and that limit. Shorter strings become
        // a plain Label.
        rolesGrid.addComponentColumn((ValueProvider<SystemRole, AbstractComponent> & Serializable) role -> {
                    String usersString = role.getUsers().stream()
                            .sorted(UserUtils.userLoginComparator)
                            .map(SystemUser::getLogin)
                            .collect(Collectors.joining(", "));

                    return usersString.length() > MAX_CHARS_OF_USER_LIST
                            ? UIToolKit.createCellWithPopup(usersString, role.getCode(), MAX_CHARS_OF_USER_LIST)
                            : new Label(usersString);
                })
                .setCaption(getCaption("settings.roles.properties.users"))
                .setWidth(730.0)
                .setId("users");
    }

    /**
     * The localised message is upper-cased using the default locale.
     */
    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * date must not be null. Day boundaries follow the JVM default zone, so the same instant can
     * fall on different days on servers in different zones.
     */
    private LocalDate convertToLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private void createButtons() {

        // The new and import buttons both require SYSCONFIG_ROLES_W through requireRight, while
        // the export button has no such requirement.
        Button newRoleButton = UIToolKit.newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.new"))
                .withIcon(FontAwesome.PLUS)
                .withWidth("100px")
                .withToolTip(Messages.message("settings.roles.tooltips.new"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = -3799075859605540203L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        presenter.createNewRole();
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_ROLES_W)
                .build();

        addButton(newRoleButton);
        addButton(createImportButton());
        addButton(createExportButton());

        buildButtons();
    }

    private Button createImportButton() {
        Button importButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.importFromXlsx"))
                .withClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = -7537146227676342867L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        presenter.importRoles();
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_ROLES_W.name())
                .build();

        // The tooltip repeats the caption.
        importButton.setDescription(importButton.getCaption());
        importButton.setIcon(FontAwesome.DOWNLOAD);
        return importButton;
    }

    private Button createExportButton() {
        Button downloadBtn = UIToolKit.newButton().withCaption(Messages.message("common.exportToXLSx")).build();
        downloadBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -7537146227676342867L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                RolesExporterProgressWindow progressBar = new RolesExporterProgressWindow(presenter.getRoleService(), presenter.getRightService());
                // Any exception from start() is logged and reported in an error notification, and
                // the list is left untouched.
                try {
                    progressBar.start();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    Notification.show(Messages.message("common.error"), Messages.message("settings.roles.export.error"), Notification.Type.ERROR_MESSAGE);
                }
            }
        });

        downloadBtn.setIcon(FontAwesome.UPLOAD);
        return downloadBtn;
    }

    /**
     * ListDataProvider.getItems returns the provider's backing collection. Clearing and refilling
     * it, then calling refreshAll, reloads the rows without replacing the provider, so its filter
     * and sort order are kept.
     */
    void refreshTable() {
        rolesDataProvider.getItems().clear();
        rolesDataProvider.getItems().addAll(presenter.getRoles());
        rolesDataProvider.refreshAll();
    }

    /**
     * Both filter callbacks ignore their arguments and rebuild the whole predicate from the grid's
     * current filter values.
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
        rolesDataProvider.clearFilters();
        // Filter values are read inside the predicate each time a row is tested, so the predicate
        // reflects the grid's current filter fields rather than values captured here.
        rolesDataProvider.setFilter((SerializablePredicate<SystemRole> & Serializable) item -> {
            SystemRole dto = item;

            String codeFilter = normalizeValue(rolesGrid.getFilterValue("code"));
            String descriptionFilter = normalizeValue(rolesGrid.getFilterValue("description"));
            LocalDate createdFromFilter = rolesGrid.getFilterValue("createDate");
            String usersFilter = normalizeValue(rolesGrid.getFilterValue("users"));

            // All four conditions must hold. A null or empty text filter becomes "", which every
            // value contains, so that condition passes every row.
            return filterMatches(codeFilter, dto.getCode())
                    && filterMatches(descriptionFilter, dto.getDescription())
                    && userFilterMatches(usersFilter, dto.getUsers())
                    && createdFromFilterMatches(createdFromFilter, dto.getCreateDate());
        });
    }

    /**
     * Null becomes "" and text is lower-cased, which makes the contains checks case-insensitive.
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    private boolean filterMatches(String filter, String value) {
        return normalizeValue(value).contains(filter);
    }

    /**
     * A role without users matches only an empty filter, because anyMatch on an empty stream is
     * false. Otherwise one login containing the text is enough: "adm" matches "Admin" but not
     * "jkowal".
     */
    private boolean userFilterMatches(String filter, Collection<SystemUser> users) {
        return (users.isEmpty() && StringUtils.equals("", filter))
                || users.stream().anyMatch(user -> user.getLogin().toLowerCase().contains(filter));

    }

    /**
     * With no date filter, every row passes. Otherwise the creation day must equal the chosen day
     * exactly.
     */
    private boolean createdFromFilterMatches(LocalDate createdFromFilter, Date dtoCreateDate) {
        return createdFromFilter == null || convertToLocalDate(dtoCreateDate).equals(createdFromFilter);
    }
}
