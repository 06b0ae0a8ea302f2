/*
 * Builds a Vaadin filter panel in which each field turns user input into property filters kept in
 * one shared list, which getFilters hands to callers. The constructor creates every field and
 * wires each one to a listener bound to a property name from the subclass, then shows the basic
 * two-row grid. The full-filter button swaps between that grid and a full grid holding every
 * field. Subclasses supply labels, property names and type-specific fields through the abstract
 * hooks, and initTypeLevelElements runs from inside the superclass constructor. clearFilters and
 * updateFilter reset every field or reload it from a ManyParamFunFilter.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.DateFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterChangedListener;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.NegationPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

abstract class AbstractParametrizationFilterComponent extends CustomComponent {

	private static final float BUTTONS_WIDTH = 170;

	/**
	 * The filter list that all listeners share. Each listener first removes the entries for its
	 * own property and then adds its new ones, so the list holds only the latest input for each
	 * property.
	 */
	private transient List<PropertyFilterable<?>> filters;
	protected transient FilterDataProvider dataProvider;

	GridLayout filtersLayout;

	StringFilterComponent nameFieldFilter;
	MultiCodeFilterComponent sessionFilterActive;

	private Label categoriesLabel;
	SuperpackParametrizationComboFilterComponent<String> categoriesFieldFilter;
	private Label regionVersionLabel;
	SuperpackParametrizationComboFilterComponent<String> regionVersionFieldFilter;
	private Label operatorLabel;
	SuperpackParametrizationComboFilterComponent<String> operatorFieldFilter;
	private Label updateDateFromLabel;
	private Label updateDateToLabel;
	private DateFilterComponent updateDateFromFilter;
	private DateFilterComponent updateDateToFilter;

	private Label nameFilterLabel;
	private HorizontalLayout codeLayout;

	private Button fullFilter;
	private HorizontalLayout filterButtonsLayout;

	/**
	 * When false, the full grid leaves out the region-version row and is built with one row fewer.
	 */
	private boolean withRegion;

	AbstractParametrizationFilterComponent(FilterDataProvider dataProvider) {
		this(dataProvider, true);
	}

	/**
	 * Builds all components at once. This calls abstract hooks such as initTypeLevelElements
	 * before the subclass constructor body runs, so subclass fields set in those hooks must not
	 * have explicit initializers, or the initializers would overwrite them afterwards.
	 */
	AbstractParametrizationFilterComponent(FilterDataProvider dataProvider, boolean withRegion) {
		this.dataProvider = dataProvider;
		filters = new ArrayList<>();
		this.withRegion = withRegion;
		createFiltersLayout();
	}

	private void createFiltersLayout() {
		initComponents();
		initBasicGridLayout();
	}

	/**
	 * Every component must exist before either grid is built, because both layouts only place
	 * existing instances. The category filter offers the distinct tag names from the data
	 * provider, while the versions and users are passed on from it as they are.
	 */
	private void initComponents() {
		// name field filter
		nameFilterLabel = new Label(getNameLabel());
		nameFilterLabel.setWidthUndefined();
		createNameCodePart();
		initTypeLevelElements();

		categoriesLabel = new Label(getCategoryLabel());
		categoriesFieldFilter = createFilterComponent(getCategoryProperty(), getCategoryNames(dataProvider.getTags()));

		regionVersionLabel = new Label(getRegionLabel());
		regionVersionFieldFilter = createFilterComponent(getRegionProperty(), dataProvider.getVersions());

		operatorLabel = new Label(getOperatorsLabel());
		operatorFieldFilter = createFilterComponent(getOperatorsProperty(), dataProvider.getUsers());

		updateDateFromLabel = new Label(getDateFromLabel());
		updateDateFromFilter = createDateFilter(getDateFromProperty());

		updateDateToLabel = new Label(getDateToLabel());
		updateDateToFilter = createDateFilter(getDateToProperty());

		initFullFilterBtn();

		initAdditionalButtons();
	}

	private void createNameCodePart() {
		codeLayout = new HorizontalLayout();
		codeLayout.setSpacing(true);

		nameFieldFilter = createStringFilter(getNameProperty());
		codeLayout.addComponent(nameFieldFilter);

		initSessionFilterActive();
		codeLayout.addComponent(sessionFilterActive);
	}

	/**
	 * The code filter writes to the property from getCodesProperty, one equality filter per
	 * selected code.
	 */
	private void initSessionFilterActive() {
		sessionFilterActive = new MultiCodeFilterComponent(Messages.message("parametrization.common.filters.session.message"));
		sessionFilterActive.setFilterListener(new MultiCodesFilterListener(getCodesProperty()));
	}

	/**
	 * Collecting into a set drops duplicate names, so two tags with the same name appear as one
	 * choice.
	 */
	private Set<String> getCategoryNames(Collection<CategoryDto> categories) {
		return categories.stream()
				.map(CategoryDto::getName)
				.collect(Collectors.toSet());
	}

	StringFilterComponent createStringFilter(String property) {
		StringFilterComponent nameField = new StringFilterComponent();
		nameField.setFilterListener(new StringFilterListener(property));
		return nameField;
	}

	<T> SuperpackParametrizationComboFilterComponent<T> createFilterComponent(String fieldConfig, Collection<T> elements) {
		SuperpackParametrizationComboFilterComponent<T> filterComponent = new SuperpackParametrizationComboFilterComponent<>(elements);
		filterComponent.setFilterListener(new ComboFilterListener(fieldConfig));
		return filterComponent;
	}

	private DateFilterComponent createDateFilter(String property) {
		DateFilterComponent nameField = new DateFilterComponent();
		nameField.setFilterListener(new DateFilterListener(property));
		return nameField;
	}

	private void initFullFilterBtn() {
		fullFilter = RedesignedComponentsFactory.mppButton(Messages.message("common.fullFilter"));
		// The button's data records whether the full grid is showing. It starts false because the
		// constructor shows the basic grid.
		fullFilter.setData(false);
		fullFilter.setWidth(BUTTONS_WIDTH, Sizeable.Unit.PIXELS);
		fullFilter.addClickListener(new FullFilterClickListener(fullFilter));
	}

	private void initAdditionalButtons() {
		Button clearFiltersBtn = RedesignedComponentsFactory.mppButton(getRemoveCaption());
		// The intersection cast makes the lambda Serializable, so the listener can be serialized
		// along with the button.
		clearFiltersBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> clearFilters());

		filterButtonsLayout = new HorizontalLayout();
		filterButtonsLayout.setSpacing(true);
		filterButtonsLayout.addComponent(clearFiltersBtn);

		addAdditionalButtons(filterButtonsLayout);
	}

	/**
	 * Sets every field to an empty value: a blank name, empty include and exclude sets, null dates
	 * and no codes. It then lets the subclass clear its own fields.
	 */
	public void clearFilters() {
		nameFieldFilter.updateFilter("");
		categoriesFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
		regionVersionFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
		operatorFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
		updateDateFromFilter.updateFilter(null);
		updateDateToFilter.updateFilter(null);
		sessionFilterActive.updateFilter(new HashSet<>());
		typeLevelClearFilters();
	}

	/**
	 * Clearing first makes any field that manyParameters leaves out end up empty instead of
	 * keeping old input. The codes field is reloaded only when a code-and-session value is
	 * present, and subclass fields are loaded last through updateExtraFilters.
	 */
	public void updateFilter(ManyParamFunFilter manyParameters) {
		clearFilters();
		nameFieldFilter.updateFilter(manyParameters.getParameterName());
		categoriesFieldFilter.updateFilter(manyParameters.getIncludedCategories(), manyParameters.getExcludedCategories());
		regionVersionFieldFilter.updateFilter(manyParameters.getIncludedRegVersions(), manyParameters.getExcludedRegVersions());
		operatorFieldFilter.updateFilter(manyParameters.getIncludedOperators(), manyParameters.getExcludedOperators());
		if (manyParameters.getCodeAndSession() != null) {
			sessionFilterActive.updateFilter(manyParameters.getIncludedCodes());
		}
		updateExtraFilters(manyParameters);
	}

	/**
	 * Replaces the composition root with a new two-by-two grid: the name and codes go on row 0,
	 * and the toggle and action buttons on row 1.
	 */
	private void initBasicGridLayout() {
		filtersLayout = new GridLayout(2, 2);
		filtersLayout.setSpacing(true);

		filtersLayout.addComponent(nameFilterLabel, 0, 0);
		filtersLayout.addComponent(codeLayout, 1, 0);

		filtersLayout.addComponent(fullFilter, 0, 1);
		filtersLayout.addComponent(filterButtonsLayout, 1, 1);

		setCompositionRoot(filtersLayout);
	}

	/**
	 * Builds a new grid of 10 rows, or 9 without the region row, and starts the shared rows at the
	 * index returned by addAdditionalFilters. With FunctionFilterComponent and withRegion true,
	 * name is on row 0, type on 1, categories on 2, region on 3, operator on 4, the two dates on 5
	 * and 6, and the buttons on 7.
	 */
	private void initFullGridLayout() {
		filtersLayout = new GridLayout(2, 10 - (withRegion ? 0 : 1));
		filtersLayout.setSpacing(true);

		filtersLayout.addComponent(nameFilterLabel, 0, 0);
		filtersLayout.addComponent(codeLayout, 1, 0);

		int rowIndex = addAdditionalFilters();

		filtersLayout.addComponent(categoriesLabel, 0, rowIndex);
		filtersLayout.addComponent(categoriesFieldFilter, 1, rowIndex++);

		if (withRegion) {
			filtersLayout.addComponent(regionVersionLabel, 0, rowIndex);
			filtersLayout.addComponent(regionVersionFieldFilter, 1, rowIndex++);
		}

		filtersLayout.addComponent(operatorLabel, 0, rowIndex);
		filtersLayout.addComponent(operatorFieldFilter, 1, rowIndex++);

		filtersLayout.addComponent(updateDateFromLabel, 0, rowIndex);
		filtersLayout.addComponent(updateDateFromFilter, 1, rowIndex++);

		filtersLayout.addComponent(updateDateToLabel, 0, rowIndex);
		filtersLayout.addComponent(updateDateToFilter, 1, rowIndex++);

		filtersLayout.addComponent(fullFilter, 0, rowIndex);
		filtersLayout.addComponent(filterButtonsLayout, 1, rowIndex);

		setCompositionRoot(filtersLayout);
	}

	/**
	 * Hook that lets subclasses place extra rows starting at row 1 and return the next free row
	 * index. The base class places nothing and returns 2, which leaves row 1 empty.
	 */
	protected int addAdditionalFilters() {
		return 2;
	}

	private void addAdditionalButtons(HorizontalLayout filterButtonsLayout) {
	}

	protected void updateExtraFilters(ManyParamFunFilter manyParameters) {
		// just to override
	}

	protected abstract void typeLevelClearFilters();

	protected abstract void initTypeLevelElements();

	protected abstract String getFilterString();

	protected abstract String getNameLabel();

	protected abstract String getNameProperty();

	protected abstract String getCategoryLabel();

	protected abstract String getCategoryProperty();

	protected abstract String getRegionLabel();

	protected abstract String getRegionProperty();

	protected abstract String getOperatorsLabel();

	protected abstract String getOperatorsProperty();

	protected abstract String getDateFromLabel();

	protected abstract String getDateFromProperty();

	protected abstract String getDateToLabel();

	protected abstract String getDateToProperty();

	protected abstract String getRemoveCaption();

	protected abstract String getCodesProperty();

	/**
	 * Returns the live list itself, so callers see later changes that the listeners make.
	 */
	public List<PropertyFilterable<?>> getFilters() {
		return filters;
	}

	/**
	 * Replaces this property's filters with one equality filter per selected code. An empty set
	 * leaves none.
	 */
	private final class MultiCodesFilterListener implements MultiCodeFilterComponent.FilterChangedListener {

		private String property;

		MultiCodesFilterListener(String property) {
			this.property = property;
		}

		@Override
		public void filterChanged(Set<String> includingElements) {
			filters.removeIf(e -> e.appliesTo(property));
			includingElements.forEach(levelName ->
					filters.add(new EqualPropertyFilter(property, levelName)));
		}
	}

	private final class StringFilterListener implements FilterChangedListener<String> {

		private String property;

		StringFilterListener(String property) {
			this.property = property;
		}

		@Override
		public void filterChanged(String value) {
			filters.removeIf(e -> e.appliesTo(property));
			// A blank value only removes the property's old filter and adds nothing.
			if (StringUtils.isNotBlank(value)) {
				filters.add(new EqualPropertyFilter(property, value));
			}
		}
	}

	private final class ComboFilterListener implements SuperpackParametrizationComboFilterComponent.FilterChangedListener {

		private String property;

		ComboFilterListener(String property) {
			this.property = property;
		}

		/**
		 * Adds specified values to the filters.
		 *
		 * @param includingElements - set of elements which should be included (in form of equal filters)
		 * @param excludingElements - set of elements which should be excluded (in form of negation filters)
		 */
		@Override
		public void filterChanged(Set<String> includingElements, Set<String> excludingElements) {
			// For example, including {A, B} and excluding {C} leaves two equality filters and one
			// negation that wraps an equality filter for C. These replace whatever the property
			// held before.
			filters.removeIf(e -> e.appliesTo(property));
			includingElements.forEach(element -> filters.add(new EqualPropertyFilter(property, element)));
			excludingElements.forEach(element -> filters.add(new NegationPropertyFilter(new EqualPropertyFilter<>(property, element))));
		}
	}

	private final class DateFilterListener implements FilterChangedListener<LocalDate> {

		private String property;

		DateFilterListener(String property) {
			this.property = property;
		}

		@Override
		public void filterChanged(LocalDate value) {
			filters.removeIf(e -> e.appliesTo(property));
			// A null date, which clearFilters sets, only removes the previous filter.
			if (value != null) {
				filters.add(new EqualPropertyFilter(property, value));
			}
		}
	}

	private final class FullFilterClickListener implements Button.ClickListener {

		private final Button fullFilter;

		private static final long serialVersionUID = -7281895507695330837L;

		private FullFilterClickListener(Button fullFilter) {
			this.fullFilter = fullFilter;
		}

		@Override
		public void buttonClick(Button.ClickEvent event) {
			// The data flag tells which grid is showing. True switches back to the basic grid
			// under the full-filter caption; false builds the full grid and shows the
			// simple-filter caption. The flag is flipped afterwards.
			boolean full = (boolean) fullFilter.getData();
			if (full) {
				fullFilter.setCaption(Messages.message("common.fullFilter"));
				initBasicGridLayout();
			} else {
				fullFilter.setCaption(Messages.message("common.simpleFilter"));
				initFullGridLayout();
			}
			fullFilter.setData(!full);

		}
	}

}
