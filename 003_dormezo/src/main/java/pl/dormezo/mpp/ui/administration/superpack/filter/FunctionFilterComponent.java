/*
 * Configures the shared parametrization filter panel for functions. It supplies labels from
 * message keys and the property names its fields write to, adds a free-text type field on row 1 of
 * the full grid, and serializes the current field values through the data provider. The property
 * names match the ones ParamFunctionFilterBuilder.buildFunctionFilter reads: name, categories,
 * regionString, operator, the two update dates, type and functionCodes.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.ui.Label;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionFilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;

public class FunctionFilterComponent extends AbstractParametrizationFilterComponent {

	private static final long serialVersionUID = -7640412645181587219L;

	private Label typeLabel;
	private StringFilterComponent typeFieldFilter;

	public FunctionFilterComponent(FilterDataProvider dataProvider) {
		super(dataProvider);
	}

	@Override
	protected void typeLevelClearFilters() {
		// A blank string empties the type field, the same way the base class empties the name
		// field.
		typeFieldFilter.updateFilter("");
	}

	@Override
	protected void updateExtraFilters(ManyParamFunFilter manyParameters) {
		// Runs after the base class has cleared and refilled its own fields, so the type is the
		// last value loaded.
		typeFieldFilter.updateFilter(manyParameters.getType());
	}

	@Override
	protected String getNameLabel() {
		return Messages.message("parametrization.functions.filtering.name");
	}

	@Override
	protected String getNameProperty() {
		return "name";
	}

	@Override
	protected String getCategoryLabel() {
		return Messages.message("parametrization.functions.filtering.tags");
	}

	@Override
	protected String getCategoryProperty() {
		return "categories";
	}

	@Override
	protected String getRegionLabel() {
		return Messages.message("parametrization.functions.filtering.regionVersions");
	}

	@Override
	protected String getRegionProperty() {
		return "regionString";
	}

	@Override
	protected String getOperatorsLabel() {
		return Messages.message("parametrization.functions.filters.filterByOperators");
	}

	@Override
	protected String getOperatorsProperty() {
		return "operator";
	}

	@Override
	protected String getDateFromLabel() {
		return Messages.message("parametrization.functions.filtering.filterByUpdateDateFrom");
	}

	@Override
	protected String getDateFromProperty() {
		return "updateDateFrom";
	}

	@Override
	protected String getDateToLabel() {
		return Messages.message("parametrization.functions.filtering.filterByUpdateDateTo");
	}

	@Override
	protected String getDateToProperty() {
		return "updateDateTo";
	}

	@Override
	protected String getRemoveCaption() {
		return Messages.message("parametrization.functions.filtering.removeFilters");
	}

	@Override
	protected String getCodesProperty() {
		return "functionCodes";
	}

	@Override
	protected void initTypeLevelElements() {
		// Runs from the superclass constructor, so the fields are assigned here and not through
		// initializers. The type field writes equality filters on the type property.
		typeLabel = new Label(Messages.message("parametrization.functions.filtering.type"));
		typeFieldFilter = createStringFilter("type");
	}

	@Override
	protected int addAdditionalFilters() {
		// Row 1 is the slot the base full grid leaves free. Returning 2 tells the base class to
		// put categories on the next row.
		filtersLayout.addComponent(typeLabel, 0, 1);
		filtersLayout.addComponent(typeFieldFilter, 1, 1);
		return 2;
	}

	@Override
	public String getFilterString() {
		// Builds the serialized form from the name text and the type, category, region, operator
		// and code fields. The output format comes from the provider's serializator.
		return dataProvider.getFilterSerializator()
				.serializeFunction(new JsonFunctionFilterSerializator.Builder()
						.withValue(nameFieldFilter.getValue())
						.withType(typeFieldFilter)
						.withCategories(categoriesFieldFilter)
						.withRegionVersions(regionVersionFieldFilter)
						.withUsers(operatorFieldFilter)
						.withCodes(sessionFilterActive));
	}
}
