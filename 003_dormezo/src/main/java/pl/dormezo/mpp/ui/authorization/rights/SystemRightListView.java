/*
 * Lists all system rights in a filterable grid sorted by code, with columns for code, description,
 * creation day and assigned roles. The grid's data provider wraps the list from the presenter, and
 * refreshGrid refills that same collection. Every filter change rebuilds one predicate that reads
 * all four filter values from the grid. Clicking a row, or New with no right, goes to the
 * presenter's editRight, which opens the details screen.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

public class SystemRightListView extends AbstractOldPanelView implements ListingFilterable {
    private static final long serialVersionUID = 1747594655246566285L;

    /**
     * Roles text longer than this many characters is shown as a popup cell instead of a plain
     * label.
     */
    private static final int MAX_CHARS_OF_USER_LIST = 100;

    private transient SystemRightListPresenter presenter;

    private VerticalLayout mainLayout;
    private FilterGrid<SystemRightDto> rolesFilterGrid;

    private ListDataProvider<SystemRightDto> rolesDataProvider;

    SystemRightListView(final SystemRightListPresenter presenter) {
        super(Messages.message("treeMenu.settings.rights"));
        this.presenter = presenter;
        initComponents();
    }

    void refreshGrid() {
        // The provider keeps the collection it was created with, so the refresh empties and
        // refills it in place and then redraws; the filter and sort already set on the provider
        // stay in force.
        rolesDataProvider.getItems().clear();
        rolesDataProvider.getItems().addAll(presenter.getRights());
        rolesDataProvider.refreshAll();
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
        rolesFilterGrid = new FilterGrid<>(this);
        rolesFilterGrid.setSizeFull();
        rolesFilterGrid.addStyleName("with-hoover");
        rolesFilterGrid.setFooterVisible(false);

        addColumns(rolesFilterGrid);
        rolesDataProvider = new ListDataProvider<>(presenter.getRights());
        // Default order is code ascending.
        rolesDataProvider.setSortOrder((ValueProvider<SystemRightDto, String> & Serializable) SystemRightDto::getCode, SortDirection.ASCENDING);
        rolesFilterGrid.setDataProvider(rolesDataProvider);
        // Clicking any row opens that right's details.
        rolesFilterGrid.addItemClickListener((ItemClickListener<SystemRightDto> & Serializable) event -> presenter.editRight(event.getItem()));
        // Filter column ids must match the ids set in addColumns and read back in filter().
        rolesFilterGrid.addFilters(
                new FilterConfiguration.Builder().columnId("code").create(),
                new FilterConfiguration.Builder().columnId("description").create(),
                new DateFilterConfiguration.Builder().columnId("createDate").create(),
                new FilterConfiguration.Builder().columnId("roles").create()
        );

        mainLayout.addComponent(rolesFilterGrid);
        mainLayout.setExpandRatio(rolesFilterGrid, 0.5f);
    }

    private void addColumns(final FilterGrid<SystemRightDto> rolesFilterGrid) {
        rolesFilterGrid.addColumn((ValueProvider<SystemRightDto, String> & Serializable) SystemRightDto::getCode)
                .setCaption(getCaption("settings.rights.properties.code"))
                .setExpandRatio(3)
                .setMinimumWidth(180)
                .setId("code");
        rolesFilterGrid.addColumn((ValueProvider<SystemRightDto, String> & Serializable) SystemRightDto::getDescription)
                .setCaption(getCaption("settings.rights.properties.description"))
                .setExpandRatio(7)
                .setMinimumWidth(420)
                .setId("description");
        // The creation timestamp is shown as a calendar day in the server's default time zone.
        rolesFilterGrid.addColumn((ValueProvider<SystemRightDto, LocalDate> & Serializable) dto -> convertToLocalDate(dto.getCreateDate()))
                .setCaption(getCaption("settings.rights.properties.creationDate"))
                .setWidth(160)
                .setId("createDate");
        // Role codes are sorted with the role code order and joined with comma and space; three
        // roles with codes ADMIN, EDIT and VIEW give a 17-character string, shown as a plain
        // label. Over 100 characters, the popup cell gets the full text, the right's code and the
        // limit.
        rolesFilterGrid.addComponentColumn((ValueProvider<SystemRightDto, AbstractComponent> & Serializable) dto -> {
            final String rolesString = dto.getRoles()
                    .stream()
                    .sorted(SystemRole.ROLE_BY_CODE_ORDER)
                    .map(SystemRole::getCode)
                    .collect(Collectors.joining(", "));
            if (rolesString.length() > MAX_CHARS_OF_USER_LIST) {
                return UIToolKit.createCellWithPopup(rolesString, dto.getCode(), MAX_CHARS_OF_USER_LIST);
            } else {
                return new Label(rolesString);
            }
        })
                .setCaption(getCaption("settings.rights.properties.roles"))
                .setWidth(730)
                .setId("roles");
    }

    private String getCaption(final String messageCode) {
        // Column captions are upper-cased message texts.
        return Messages.message(messageCode).toUpperCase();
    }

    protected void createButtons() {
        final Button newRoleButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.new"))
                .withIcon(FontAwesome.PLUS)
                .withToolTip(Messages.message("settings.roles.tooltips.new"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = -3799075859605540203L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Null asks the details presenter to open an empty new right.
                        presenter.editRight(null);
                    }
                })
                .build();
        addButton(newRoleButton);

        buildButtons();
    }


    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        // Any filter change, like any removal below, rebuilds the single combined predicate.
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    private void filter() {
        rolesDataProvider.clearFilters();
        // The predicate reads the grid's current filter values each time it runs, lower-casing
        // text and turning missing values into an empty string, which every text check treats as
        // match-all.
        rolesDataProvider.setFilter((SerializablePredicate<SystemRightDto> & Serializable) dto -> {
            String codeFilter = normalizeValue((String) rolesFilterGrid.getFilterValue("code"));
            String descriptionFilter = normalizeValue((String) rolesFilterGrid.getFilterValue("description"));
            LocalDate createdFromFilter = (LocalDate) rolesFilterGrid.getFilterValue("createDate");
            String rolesFilter = normalizeValue((String) rolesFilterGrid.getFilterValue("roles"));

            // A right is shown only when all four checks pass.
            return filterMatches(codeFilter, dto.getCode()) && filterMatches(descriptionFilter, dto.getDescription()) &&
                    rolesFilterMatches(rolesFilter, dto.getRoles()) &&
                    createdFromFilterMatches(createdFromFilter, dto.getCreateDate());
        });
    }

    private LocalDate convertToLocalDate(Date date) {
        // Uses the server's default zone, so a timestamp near midnight can fall on a different day
        // than in another zone; the date must not be null.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    private boolean filterMatches(String filter, String value) {
        // Case-insensitive substring test: filter adm matches code ADMIN_PANEL, and an empty
        // filter matches any value, even null.
        return normalizeValue(value).contains(filter);
    }

    private boolean rolesFilterMatches(String rolesFilter, Collection<SystemRole> roles) {
        // A right with no roles passes only when the roles filter is empty, since anyMatch over no
        // roles is false; otherwise at least one role code must contain the filter, ignoring case.
        // For example roles ADMIN and VIEW with filter vie pass.
        return (roles.isEmpty() && StringUtils.equals("", rolesFilter)) ||
                roles.stream().anyMatch(role -> role.getCode().toLowerCase().contains(rolesFilter));
    }

    private boolean createdFromFilterMatches(LocalDate createdFromFilter, Date dtoCreateDate) {
        // With no date filter every right passes; otherwise only rights created on exactly that
        // day, in the default zone, pass.
        return createdFromFilter == null || convertToLocalDate(dtoCreateDate).equals(createdFromFilter);
    }
}
