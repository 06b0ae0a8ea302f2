/*
 * Lists the active categories in a filterable grid, sorted by name, with name, description, a
 * yes/no access-control column and a details button. Rows come from a ListDataProvider supplied by
 * the presenter. Each refresh replaces that provider, and filter installs one predicate that reads
 * the three column filters' current values whenever items are evaluated. The ListingFilterable
 * callbacks re-run filter on every filter change. Clicking a row or the details button passes that
 * category to presenter.showCategoryDetails.
 */
package pl.dormezo.mpp.ui.category;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

class CategoryListGrid extends FilterGrid<CategoryDto> implements ListingFilterable {

	private static final long serialVersionUID = -7884698389956079716L;
	private static final String PROPERTY_DETAILS_BUTTON = "details button";

	private final transient CategoryListPresenter presenter;
	/**
	 * Replaced on each refresh; filter works on whichever provider is current, so it must be
	 * assigned before filter runs.
	 */
	private ListDataProvider<CategoryDto> dataProvider;

	CategoryListGrid(CategoryListPresenter presenter) {
		this.presenter = presenter;
		this.setSizeFull();

		initGrid();
	}

	private void initGrid() {
		addColumns();
		// Items are loaded before addFilters; because the predicate looks up filter values lazily,
		// filters registered afterwards are still honoured when items are next evaluated.
		refresh();

		addStyleName("with-hoover");

		setSelectionMode(Grid.SelectionMode.SINGLE);
		addItemClickListener((ItemClickListener & Serializable) event -> {
			final CategoryDto itemId = (CategoryDto) event.getItem();
			presenter.showCategoryDetails(itemId);
		});

		// The column ids given here must match those set in addColumns. The access-control combo
		// offers two AccessControlDto items captioned by their description.
		addFilters(
				new FilterConfiguration.Builder()
						.columnId("name")
						.create(),
				new FilterConfiguration.Builder()
						.columnId("description")
						.create(),
				new ComboBoxFilterConfiguration.Builder<AccessControlDto>()
						.values(getComboBoxData())
						.captionGenerator((ItemCaptionGenerator & Serializable) item -> ((AccessControlDto) item).description)
						.columnId("accessControl")
						.create()
		);
	}

	private void addColumns() {
		this.addColumn((ValueProvider & Serializable) category -> ((CategoryDto) category).getName())
				.setCaption(getCaption("common.column.name"))
				.setId("name");

		this.addColumn((ValueProvider & Serializable) category -> ((CategoryDto) category).getDescription())
				.setCaption(getCaption("common.column.description"))
				.setId("description");

		// The raw boolean is kept for the cell value and turned into a localized yes/no string for
		// display.
		this.addColumn((ValueProvider & Serializable) category -> ((CategoryDto) category).isAccessControl(), new BooleanToYesNoStringValueProvider())
				.setCaption(getCaption("parametrization.tags.tagAccessControl"))
				.setId("accessControl");

		this.addComponentColumn((ValueProvider & Serializable) category -> {
			final CategoryDto dto = (CategoryDto) category;
            final Button show = RedesignedComponentsFactory.inTableBtn(FontAwesome.SEARCH);

            show.setDescription(Messages.message("parametrization.tags.tooltips.details"));
            show.addClickListener((Button.ClickListener & Serializable) event -> presenter.showCategoryDetails(dto));
			// Evaluated each time the cell is generated, so the button is disabled for users
			// without any parameter read right. Row clicks are not gated here and rely on the
			// presenter's own check.
			boolean enabled = UserRoleChecker.hasAnyParamReadRight();
			show.setEnabled(enabled);
			return show;
		})
				.setWidth(60.0D)
				.setStyleGenerator((StyleGenerator & Serializable) item -> "v-align-center")
				.setId(PROPERTY_DETAILS_BUTTON);
	}

	private String getCaption(String messageCode) {
		return Messages.message(messageCode).toUpperCase();
	}

	public void refresh() {
		dataProvider = presenter.getCategoryDataProvider();
		// Sorting is set on each new provider, because the old provider's order is lost when
		// refresh replaces it.
		dataProvider.setSortOrder((ValueProvider & Serializable) category -> ((CategoryDto) category).getName(), SortDirection.ASCENDING);

		// A new provider starts without the predicate, so the current filters are applied to it.
		filter();
		setDataProvider(dataProvider);
	}

	private List<AccessControlDto> getComboBoxData() {
		return Arrays.asList(
				new AccessControlDto(true, Messages.message("common.capital.yes")),
				new AccessControlDto(false, Messages.message("common.capital.no"))
		);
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
		// Clearing first keeps a single predicate in place instead of stacking one per filter
		// change.
		dataProvider.clearFilters();
		dataProvider.setFilter((SerializablePredicate & Serializable) item -> {
			CategoryDto dto = (CategoryDto) item;

			String nameFilter = normalizeValue((String) getFilterValue("name"));
			String descriptionFilter = normalizeValue((String) getFilterValue("description"));
			AccessControlDto accessControlFilter = (AccessControlDto) getFilterValue("accessControl");

			// Matching is a case-insensitive substring test. A missing filter value becomes "",
			// which every string contains, so that filter passes everything. For example, filter
			// "ab" against name "Label" gives "label".contains("ab"), which is true.
			return normalizeValue(dto.getName()).contains(nameFilter)
					&& normalizeValue(dto.getDescription()).contains(descriptionFilter)
					&& accessControlMatches(accessControlFilter, dto.isAccessControl());
		});
	}

	private String normalizeValue(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	private boolean accessControlMatches(AccessControlDto accessControlFilter, boolean dtoAccessControl) {
		// A null filter means no yes/no choice is selected, so every category passes.
		return accessControlFilter == null || dtoAccessControl == accessControlFilter.value;
	}

	/**
	 * Immutable combo item; the Lombok-generated equals and hashCode compare both value and
	 * description.
	 */
	@RequiredArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	private final class AccessControlDto {
		private final boolean value;
		private final String description;
	}
}
