/*
 * Lists all domain profiles in a filterable grid, with a button for a new profile. Rows come from
 * presenter.getProfiles() into a single ListDataProvider; refreshGrid refills that provider's list
 * in place. When a header filter changes or is removed, the view rebuilds one predicate that
 * matches code and description as case-insensitive substrings. Clicking a row asks the presenter
 * to show that profile's details.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public class DomainProfilesListView extends AbstractPanelView implements ListingFilterable {

    private static final long serialVersionUID = 7566392449871569246L;
    /**
     * Used both as grid column ids and as the keys for reading filter values, so the columns and
     * filters must share these constants.
     */
    private static final String PROPERTY_CODE ="code";
    private static final String PROPERTY_DESCRIPTION = "description";
    /**
     * Transient, so it is left out when the view is serialized.
     */
    private transient DomainProfilesListPresenter presenter;
    
    private VerticalLayout mainLayout;
    /**
     * The same provider is kept, so refreshGrid and filter work on the rows the grid shows.
     */
    private ListDataProvider<DomainProfileDto> profileDataProvider;
    private FilterGrid<DomainProfileDto> profileGrid;


    DomainProfilesListView(DomainProfilesListPresenter presenter) {
        super(Messages.message("treeMenu.settings.profiles"));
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
        // The grid is stored in the field because the filter predicate reads its filter values
        // through profileGrid.
        profileGrid = createProfileGrid();
        mainLayout.addComponent(profileGrid);
        // Lets the grid take the space mainLayout has left over below the buttons.
        mainLayout.setExpandRatio(profileGrid, 0.5f);
        addComponent(mainLayout);
    }

    private void createButtons() {
        addButton(
                UIToolKit.newButton()
                        .withCaption(Messages.message("common.new"))
                        .withIcon(VaadinIcons.PLUS)
                        .withToolTip(Messages.message("settings.profiles.tooltips.new"))
                        .withWidth("100px")
                        .withClickListener((Button.ClickListener & Serializable) event -> presenter.newProfile())
                        .build()
        );
        buildButtons();
    }

    private FilterGrid<DomainProfileDto> createProfileGrid() {
        // The grid is given this view, which implements ListingFilterable and so receives
        // filterUpdated and filterRemoved.
        FilterGrid<DomainProfileDto> profilesGrid = new FilterGrid<>(this);
        profilesGrid.setSizeFull();
        profilesGrid.addStyleName("with-hoover");
        profilesGrid.setColumnReorderingAllowed(false);
        // Stored in the field before it is attached, so later refreshes and filters act on this
        // instance.
        profileDataProvider = createProfileDataProvider();
        profilesGrid.setDataProvider(profileDataProvider);
        addColumns(profilesGrid);

        // Each filter's columnId must match an id set in addColumns for the filter to sit over
        // that column.
        profilesGrid.addFilters(
                new FilterConfiguration.Builder()
                        .columnId(PROPERTY_CODE)
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId(PROPERTY_DESCRIPTION)
                        .create()
        );

        // Any row click opens that row's profile details through the presenter.
        profilesGrid.addItemClickListener((ItemClickListener<DomainProfileDto> & Serializable) event -> presenter.showProfileDetails(event.getItem()));
        return profilesGrid;
    }

    private void addColumns(FilterGrid<DomainProfileDto> grid) {
        grid.addColumn((ValueProvider<DomainProfileDto, String> & Serializable) item -> item.getCode()).setCaption(getCaption("settings.profiles.properties.code")).setId(PROPERTY_CODE);
        grid.addColumn((ValueProvider<DomainProfileDto, String> & Serializable) item -> item.getDescription()).setCaption(getCaption("settings.profiles.properties.description")).setId(PROPERTY_DESCRIPTION);
    }

    private String getCaption(String messageKey) {
        // Column headers are the translated captions in upper case.
        return Messages.message(messageKey).toUpperCase();
    }

    private ListDataProvider<DomainProfileDto> createProfileDataProvider() {
        // The provider wraps the returned list itself, and refreshGrid clears and refills it, so
        // the list from getProfiles must accept clear and addAll.
        return new ListDataProvider<>(presenter.getProfiles());
    }

    void refreshGrid() {
        profileDataProvider.getItems().clear();
        profileDataProvider.getItems().addAll(presenter.getProfiles());
        // Tells the grid the rows changed. The current filter predicate stays on the provider and
        // still applies to the new rows.
        profileDataProvider.refreshAll();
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
        profileDataProvider.clearFilters();
        // The predicate reads the filter values each time it is evaluated, so the result always
        // follows what is currently in the grid's filter inputs.
        profileDataProvider.setFilter((SerializablePredicate & Serializable) item -> {
            DomainProfileDto dto = (DomainProfileDto) item;
            String codeFilter = normalizeValue((String) profileGrid.getFilterValue(PROPERTY_CODE));
            String descriptionFilter = normalizeValue((String) profileGrid.getFilterValue(PROPERTY_DESCRIPTION));

            // An empty or missing filter normalizes to "", which every value contains, so that
            // column matches every row; a code filter "ad" matches code "ADMIN" because both sides
            // are lower-cased.
            return
                    normalizeValue(dto.getCode()).contains(codeFilter) &&
                    normalizeValue(dto.getDescription()).contains(descriptionFilter);
        });
    }

    private String normalizeValue(String value) {
        // Null becomes "", so a null code or description cannot throw, and it matches only when
        // that column's filter is empty.
        return value == null ? "" : value.toLowerCase();
    }
}
