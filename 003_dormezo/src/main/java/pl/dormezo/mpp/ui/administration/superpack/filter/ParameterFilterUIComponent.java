/*
 * Configures a parameter filter panel by supplying the localized captions and property names that
 * the abstract base filter component asks for, plus one extra filter over parameter levels. The
 * level label and combo are built in initTypeLevelElements and placed in the grid by
 * addAdditionalFilters. The two level hooks clear or refill them, and getFilterString reads them
 * when it serializes the current selections through the data provider.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.ui.Label;

import java.util.HashSet;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonParameterFilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;

/**
 * Class representing components used to filter parameters.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ParameterFilterUIComponent extends AbstractParametrizationFilterComponent {

	private static final long serialVersionUID = 2948816033930110419L;
	// Both level fields stay null until initTypeLevelElements runs, so the clearing, updating,
	// layout and serializing methods here depend on it having run first.
	private Label levelLabel;
	private SuperpackParametrizationComboFilterComponent<String> levelFieldFilter;


	// Region filtering is on by default.
	public ParameterFilterUIComponent(ParameterFilterDataProvider dataProvider) {
		this(dataProvider, true);
	}

	public ParameterFilterUIComponent(ParameterFilterDataProvider dataProvider, boolean withRegion) {
		super(dataProvider, withRegion);
	}

	@Override
	protected void typeLevelClearFilters() {
		// Passing two fresh empty sets clears both the included and the excluded level selections.
		levelFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
	}

	@Override
	protected void updateExtraFilters(ManyParamFunFilter manyParameters) {
		// Copies the level part of a saved multi-parameter filter into the combo, keeping the
		// included and excluded sets apart.
		levelFieldFilter.updateFilter(manyParameters.getIncludedLevels(), manyParameters.getExcludedLevels());

	}

	@Override
	protected String getNameLabel() {
		// Label getters look up display text by message key, while the property getters return
		// fixed names handed back to the base class.
		return Messages.message("parametrization.parameters.filters.filterByName");
	}

	@Override
	protected String getNameProperty() {
		return "code";
	}

	@Override
	protected String getCategoryLabel() {
		return Messages.message("parametrization.parameters.filters.filterByTags");
	}

	@Override
	protected String getCategoryProperty() {
		return "categories";
	}

	@Override
	protected String getRegionLabel() {
		return Messages.message("parametrization.parameters.filters.filterByRegionVersions");
	}

	@Override
	protected String getRegionProperty() {
		return "regionString";
	}

	@Override
	protected String getOperatorsLabel() {
		return Messages.message("parametrization.parameters.filters.filterByOperators");
	}

	@Override
	protected String getOperatorsProperty() {
		return "operator";
	}

	@Override
	protected String getDateFromLabel() {
		return Messages.message("parametrization.parameters.filters.filterByUpdateDateFrom");
	}

	@Override
	protected String getDateFromProperty() {
		return "updateDateFrom";
	}

	@Override
	protected String getDateToLabel() {
		return Messages.message("parametrization.parameters.filters.filterByUpdateDateTo");
	}

	@Override
	protected String getDateToProperty() {
		return "updateDateTo";
	}


	@Override
	protected String getRemoveCaption() {
		return Messages.message("parametrization.parameters.filters.removeFilters");
	}

	@Override
	protected String getCodesProperty() {
		return "codesList";
	}


	@Override
	protected void initTypeLevelElements() {
		levelLabel = new Label(Messages.message("parametrization.parameters.filters.filterByLevels"));
		// The cast relies on both constructors accepting only a ParameterFilterDataProvider, and
		// the level choices come from that provider's getLevels.
		levelFieldFilter = createFilterComponent("inputLevels", ((ParameterFilterDataProvider) dataProvider).getLevels());
	}

	@Override
	protected int addAdditionalFilters() {
		// Puts the level label in column 0 and its combo in column 1 of grid row 1, then returns 2
		// to the base class.
		filtersLayout.addComponent(levelLabel, 0, 1);
		filtersLayout.addComponent(levelFieldFilter, 1, 1);
		return 2;
	}

	@Override
	public String getFilterString() {
		// The builder receives the level, category, region version and operator components
		// themselves rather than their values, and the codes come from sessionFilterActive.
		return dataProvider.getFilterSerializator().serialize(
			new JsonParameterFilterSerializator.Builder()
			.withValue(nameFieldFilter.getValue())
			.withLevels(levelFieldFilter)
			.withCategories(categoriesFieldFilter)
			.withRegionVersions(regionVersionFieldFilter)
			.withUsers(operatorFieldFilter)
			.withCodes(sessionFilterActive));
	}


}
