/*
 * Shows stored licenses in a multi-select grid with a filter per column and offers adding a
 * license and removing the selected ones. The presenter supplies the grid's data provider and
 * handles the add, open and delete actions, while the view only turns clicks and filter changes
 * into calls. Every filter change installs one in-memory predicate on the grid's ListDataProvider
 * that reads all six current filter values, so the filters combine with AND. The string ids below
 * tie each column to its filter configuration and to the filter value looked up in the predicate.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Lista zarejestrowanych licencji
 */
class LicenseListView extends AbstractOldPanelView implements ListingFilterable {

    /**
     * Column ids shared by addColumns, the filter configurations in createFilterGrid and the
     * lookups in filter(); renaming one in only one place leaves that filter reading null, which
     * matches every row.
     */
    private static final String LICENSE_NUMBER = "license_number";
    private static final String LICENSEE = "licensee";
    private static final String VALID_FROM = "valid_from";
    private static final String VALID_TO = "valid_to";
    private static final String PERMITTED_CPU_CORES = "permitted_cpu_cores";
    private static final String SPECIAL_CONDITIONS = "special_conditions";

    /**
     * Transient, so it is left out when the view is serialized with the UI session.
     */
    private transient LicenseListPresenter presenter;

    private FilterGrid<LicenseListingDto> filterGrid;

    private Button addLicenseButton;
    private PopupButton additionalActionsButtons;

    /**
     * The presenter must be assigned before createFilterGrid, which reads its data provider; the
     * buttons can be built earlier because their listeners read the field only when clicked.
     */
    LicenseListView(LicenseListPresenter presenter) {
        super(Messages.message("license.licenses"));
        addButtons();
        this.presenter = presenter;
        this.filterGrid = createFilterGrid();
        addComponent(filterGrid);
    }

    private void addButtons() {
        addLicenseButton = createAddLicenseButton();
        additionalActionsButtons = createAdditionalActionsButtons();
        addButton(addLicenseButton);
        addButton(additionalActionsButtons);
        buildButtons();
    }

    private Button createAddLicenseButton() {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("license.buttons.new"), VaadinIcons.PLUS);
        // The right is checked once, here, so the button's state does not follow later changes to
        // the user's rights.
        button.setEnabled(UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name()));
        // The intersection cast with Serializable makes the lambda serializable along with the
        // component.
        button.addClickListener((Button.ClickListener & Serializable) event -> presenter.addNewLicense());
        return button;
    }

    private PopupButton createAdditionalActionsButtons() {
        PopupButton additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        additionalActionBtn.setDescription(Messages.message("parametrization.functions.additionalAction"));
        // The popup content must be a v7 VerticalLayout, or this cast fails.
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(createRemoveButton());
        return additionalActionBtn;
    }

    private Button createRemoveButton() {
        Button button = new Button(Messages.message("common.remove"));
        button.setDescription(button.getCaption());
        button.setIcon(FontAwesome.REMOVE);
        button.addStyleName("link");
        // The remove action reads the grid selection at click time, so it acts on whatever rows
        // are selected when it is pressed.
        button.addClickListener(new RemoveListener());
        return button;
    }


    private FilterGrid<LicenseListingDto> createFilterGrid() {
        // The view is passed as the ListingFilterable, so filterUpdated and filterRemoved below
        // get the grid's filter events.
        FilterGrid<LicenseListingDto> grid = new FilterGrid<>(this);
        grid.setSizeFull();

        addColumns(grid);
        grid.setDataProvider(presenter.getDataProvider());
        // Opening a row passes both its license number and its database id to the presenter.
        grid.addItemClickListener((ItemClickListener & Serializable) e ->
                presenter.showLicense(((LicenseListingDto) e.getItem()).licenseNumber, ((LicenseListingDto) e.getItem()).id));
        // Multi selection is what RemoveListener reads through getSelectedItems for bulk deletion.
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        // The two date columns use date filters whose values are read as LocalDate in filter();
        // the other four yield strings.
        grid.addFilters(
                new FilterConfiguration.Builder().columnId(LICENSE_NUMBER).create(),
                new FilterConfiguration.Builder().columnId(LICENSEE).create(),
                new DateFilterConfiguration.Builder().columnId(VALID_FROM).create(),
                new DateFilterConfiguration.Builder().columnId(VALID_TO).create(),
                new FilterConfiguration.Builder().columnId(PERMITTED_CPU_CORES).create(),
                new FilterConfiguration.Builder().columnId(SPECIAL_CONDITIONS).create()
        );


        grid.addStyleName("with-hoover");
        return grid;
    }

    private void addColumns(FilterGrid<LicenseListingDto> grid) {
        grid.addColumn(LicenseListingDto::getLicenseNumber).setCaption(Messages.message("license.properties.licenseNumber")).setSortable(true).setId(LICENSE_NUMBER);
        grid.addColumn(LicenseListingDto::getLicensee).setCaption(Messages.message("license.properties.licensee")).setId(LICENSEE);
        // The formatter is shared by both date columns, so each date shows as year-month-day, and
        // a null date renders as an empty cell.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        grid.addColumn(LicenseListingDto::getValidFrom, (ValueProvider & Serializable) (date) ->
                date == null ? null : dateTimeFormatter.format((LocalDate) date))
                .setCaption(Messages.message("license.properties.validFrom")).setSortable(true).setId(VALID_FROM);
        grid.addColumn(LicenseListingDto::getValidTo, (ValueProvider & Serializable)  (date) ->
                date == null ? null : dateTimeFormatter.format((LocalDate) date))
                .setCaption(Messages.message("license.properties.validTo")).setSortable(true).setId(VALID_TO);
        grid.addColumn(LicenseListingDto::getPermittedCpuCores).setCaption(Messages.message("license.properties.permittedCpuCores")).setId(PERMITTED_CPU_CORES);
        grid.addColumn(LicenseListingDto::getSpecialConditions).setCaption(Messages.message("license.properties.specialConditions")).setId(SPECIAL_CONDITIONS);
    }

    void clearFilters() {
        filterGrid.clearFilters();
    }

    /**
     * The data provider is fetched anew from the presenter before refreshAll, so the grid shows
     * whatever provider the presenter now returns.
     */
    void refresh() {
        filterGrid.setDataProvider(presenter.getDataProvider());
        filterGrid.getDataProvider().refreshAll();
    }


    /**
     * Any change to one filter rebuilds the whole predicate from all current filter values.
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
        // The presenter's data provider must be a ListDataProvider, because the predicate is
        // applied in memory.
        ListDataProvider<LicenseListingDto> dataProvider = (ListDataProvider<LicenseListingDto>) filterGrid.getDataProvider();
        dataProvider.clearFilters();
        // The filter values are read inside the predicate, so each evaluation uses the values
        // current at that moment.
        dataProvider.setFilter((SerializablePredicate & Serializable) e -> {
                    LicenseListingDto dto = (LicenseListingDto) e;
                    String licenseNumberFilter = normalizeValue((String) filterGrid.getFilterValue(LICENSE_NUMBER));
                    String licenseeFilter = normalizeValue((String) filterGrid.getFilterValue(LICENSEE));
                    String specialConditionFilter = normalizeValue((String) filterGrid.getFilterValue(SPECIAL_CONDITIONS));
                    String cpuFilter = normalizeValue((String) filterGrid.getFilterValue(PERMITTED_CPU_CORES));
                    LocalDate validFromFilter = (LocalDate) filterGrid.getFilterValue(VALID_FROM);
                    LocalDate validToFilter = (LocalDate) filterGrid.getFilterValue(VALID_TO);

                    // A null or empty text filter normalizes to "", and contains("") is true, so
                    // an unset filter keeps every row; "abc" keeps a license numbered "ABC-12".
                    return normalizeValue(dto.getLicenseNumber()).contains(licenseNumberFilter)
                            && normalizeValue(dto.getLicensee()).contains(licenseeFilter)
                            && normalizeValue(dto.getSpecialConditions()).contains(specialConditionFilter)
                            && cpuFilterMatches(cpuFilter, dto.getPermittedCpuCores())
                            && validFromFilterMatches(validFromFilter, dto.getValidFrom())
                            && validToFilterMatches(validToFilter, dto.getValidTo());
                }
        );
    }

    /**
     * Null becomes "", so neither the filter values nor the row fields ever throw here, and
     * lowercasing makes the matching case-insensitive.
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * A filter that is not a number, such as null, empty or "abc", keeps every row; "4" keeps only
     * rows with exactly 4 cores, and rows with null cores are dropped.
     */
    private boolean cpuFilterMatches(String cpuFilter, Integer dtoPermittedCores) {
        return !NumberUtils.isCreatable(cpuFilter)
                || dtoPermittedCores != null && dtoPermittedCores == Integer.parseInt(cpuFilter);
    }

    /**
     * The lower date filter keeps licenses starting on or after the chosen day; once it is set,
     * rows without a start date are dropped.
     */
    private boolean validFromFilterMatches(LocalDate validFromFilter, LocalDate dtoValidFrom) {
        return validFromFilter == null
                || dtoValidFrom != null && isAfterOrEquals(dtoValidFrom, validFromFilter);
    }

    /**
     * The upper date filter keeps licenses ending on or before the chosen day; once it is set,
     * rows without an end date are dropped.
     */
    private boolean validToFilterMatches(LocalDate validToFilter, LocalDate dtoValidTo) {
        return validToFilter == null
                || dtoValidTo != null && isBeforeOrEquals(dtoValidTo, validToFilter);
    }

    /**
     * Inclusive comparison, so a license starting exactly on the filter day is kept.
     */
    private boolean isAfterOrEquals(LocalDate dtoValidFrom, LocalDate validFromFilter) {
        return dtoValidFrom.equals(validFromFilter) || dtoValidFrom.isAfter(validFromFilter);
    }

    private boolean isBeforeOrEquals(LocalDate dtoValidTo, LocalDate validToFilter) {
        return dtoValidTo.equals(validToFilter) || dtoValidTo.isBefore(validToFilter);
    }

    /**
     * Row model for the grid; the id field is carried for opening and deleting but is not shown as
     * a column.
     */
    static class LicenseListingDto {
        private int id;
        private String licenseNumber;
        private String licensee;
        private LocalDate validFrom;
        private LocalDate validTo;
        private Integer permittedCpuCores;
        private String specialConditions;

        int getId() {
            return id;
        }

        void setId(int id) {
            this.id = id;
        }

        String getLicenseNumber() {
            return licenseNumber;
        }

        void setLicenseNumber(String licenseNumber) {
            this.licenseNumber = licenseNumber;
        }

        String getLicensee() {
            return licensee;
        }

        void setLicensee(String licensee) {
            this.licensee = licensee;
        }

        LocalDate getValidFrom() {
            return validFrom;
        }

        void setValidFrom(LocalDate validFrom) {
            this.validFrom = validFrom;
        }

        LocalDate getValidTo() {
            return validTo;
        }

        void setValidTo(LocalDate validTo) {
            this.validTo = validTo;
        }

        Integer getPermittedCpuCores() {
            return permittedCpuCores;
        }

        void setPermittedCpuCores(Integer permittedCpuCores) {
            this.permittedCpuCores = permittedCpuCores;
        }

        String getSpecialConditions() {
            return specialConditions;
        }

        void setSpecialConditions(String specialConditions) {
            this.specialConditions = specialConditions;
        }

        /**
         * Equality and hashCode leave out id, so two rows that differ only in id count as equal
         * wherever these methods are used, such as in sets.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LicenseListingDto that = (LicenseListingDto) o;
            return Objects.equals(licenseNumber, that.licenseNumber) &&
                    Objects.equals(licensee, that.licensee) &&
                    Objects.equals(validFrom, that.validFrom) &&
                    Objects.equals(validTo, that.validTo) &&
                    Objects.equals(permittedCpuCores, that.permittedCpuCores) &&
                    Objects.equals(specialConditions, that.specialConditions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseNumber, licensee, validFrom, validTo, permittedCpuCores, specialConditions);
        }
    }

    private class RemoveListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            // The ids are collected before the dialog opens, so changing the selection while it is
            // shown does not change what is deleted.
            List<Integer> selectedIds = LicenseListView.this.filterGrid.getSelectedItems().stream()
                    .map(LicenseListingDto::getId)
                    .collect(Collectors.toList());
            // The dialog shows how many rows are selected; with none selected it still opens and
            // reports zero.
            DialogBox.openConfirm(Messages.message("common.deletePopup.title"),
                    Messages.message("license.buttons.delete.popup.confirmation", selectedIds.size()),
                    (DialogBox.MessageBoxResultHandler) result -> {
                        // Deletion goes through the presenter only when the user confirms.
                        if (result) {
                            presenter.deleteLicenses(selectedIds);
                        }
                    });
        }
    }
}
