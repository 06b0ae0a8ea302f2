/*
 * Turns a flat collection of UI property filters into a ParamFilter or a FunctionFilter. Each
 * build method passes every filter through a set of per-property checks that gather values into a
 * FilterValue, then copies those values onto the result. List values build up across filters,
 * while single values such as code, dates, type and body take the last matching filter. The two
 * methods read different property names for the code and the code list, and only the param filter
 * reads input levels.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.util.EngineUtil;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.NegationPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

public class ParamFunctionFilterBuilder {

	private ParamFunctionFilterBuilder() {
		// The class is never instantiated, and the throw also blocks creating it through
		// reflection.
		throw new UnsupportedOperationException();
	}

	public static ParamFilter buildParamFilter(Collection<PropertyFilterable<?>> filters) {
		FilterValue values = new FilterValue();
		// Every filter is tested against every property, so a filter adds its value wherever its
		// property matches. The order of the collection decides which value wins for single-valued
		// fields.
		filters.forEach(f -> {
			checkCode("code", f, values);
			checkPlusMinus("inputLevels", f, values.plusLevelCodes, values.minusLevelCodes);
			checkPlusMinus("categories", f, values.plusCategories, values.minusCategories);
			checkPlusMinus("regionString", f, values.plusRegVersions, values.minusRegVersions);
			checkPlusMinus("operator", f, values.plusOperators, values.minusOperators);
			checkDate("updateDateFrom", f, values, true);
			checkDate("updateDateTo", f, values, false);
			checkMultiCodes("codesList", f, values);
		});
		ParamFilter filter = new ParamFilter(values.code);
		filter.setPlusLevelCodes(values.plusLevelCodes);
		filter.setMinusLevelCodes(values.minusLevelCodes);

		filter.setPlusCategories(values.plusCategories);
		filter.setMinusCategories(values.minusCategories);

		filter.setPlusRegionVersions(values.plusRegVersions);
		filter.setMinusRegionVersions(values.minusRegVersions);

		filter.setLastUpdateFrom(values.updateFrom);
		filter.setLastUpdateTo(values.updateTo);

		filter.setPlusOperator(values.plusOperators);
		filter.setMinusOperator(values.minusOperators);

		filter.setPlusCodes(values.plusCodes);
		return filter;
	}

	public static FunctionFilter buildFunctionFilter(Collection<PropertyFilterable<?>> filters) {
		FilterValue values = new FilterValue();
		filters.forEach(f -> {
			checkCode("name", f, values);
			checkPlusMinus("categories", f, values.plusCategories, values.minusCategories);
			checkPlusMinus("regionString", f, values.plusRegVersions, values.minusRegVersions);
			checkPlusMinus("operator", f, values.plusOperators, values.minusOperators);
			checkDate("updateDateFrom", f, values, true);
			checkDate("updateDateTo", f, values, false);
			// The type is taken only from an equality filter and cast to String; the body is taken
			// only from a free-text filter on info.
			if (f.appliesTo("type") && f instanceof EqualPropertyFilter) {
				values.type = (String) ((EqualPropertyFilter) f).getValue();
			}
			if (f.appliesTo("info") && f instanceof StringPropertyFilter) {
				values.body = ((StringPropertyFilter) f).getValue();
			}
			checkMultiCodes("functionCodes", f, values);
		});
		FunctionFilter filter = new FunctionFilter(values.code);
		filter.withType(values.type);
		filter.setPlusCategories(values.plusCategories);
		filter.setMinusCategories(values.minusCategories);

		filter.setPlusRegionVersions(values.plusRegVersions);
		filter.setMinusRegionVersions(values.minusRegVersions);

		filter.setLastUpdateFrom(values.updateFrom);
		filter.setLastUpdateTo(values.updateTo);

		filter.setPlusOperator(values.plusOperators);
		filter.setMinusOperator(values.minusOperators);

		filter.setPlusCodes(values.plusCodes);

		filter.withBody(values.body);
		return filter;
	}

	/**
	 * Adds all values of a matching equality filter to the plus codes, so several code filters
	 * merge into one list.
	 */
	private static void checkMultiCodes(String property, PropertyFilterable<?> f, FilterValue values) {
		if (f.appliesTo(property) && f instanceof EqualPropertyFilter) {
			values.plusCodes.addAll((Collection<? extends String>) f.getValues());
		}
	}

	/**
	 * A LocalDate becomes the Date at the start of that day in the system default time zone, and
	 * any other value is cast to Date. The from flag picks whether the lower or the upper bound is
	 * set.
	 */
	private static void checkDate(String property, PropertyFilterable<?> f, FilterValue values, boolean from) {
		if (f.appliesTo(property) && f instanceof EqualPropertyFilter) {
			Date filterValue = f.getValue() instanceof LocalDate
					? Date.from(((LocalDate) f.getValue()).atStartOfDay(ZoneId.systemDefault()).toInstant())
					: (Date) f.getValue();
			if (from) {
				values.updateFrom = filterValue;
			} else {
				values.updateTo = filterValue;
			}
		}
	}

	private static void checkPlusMinus(String property, PropertyFilterable<?> f, List<String> plus, List<String> minus) {
		if (f.appliesTo(property)) {
			// A free-text filter is only split into its tokens; other equality filters go to the
			// plus list and negations to the minus list, each by the text of the value.
			if (f instanceof StringPropertyFilter) {
				processInlineList((StringPropertyFilter) f, minus, plus);
			} else if (f instanceof EqualPropertyFilter) {
				plus.add(f.getValue().toString());
			} else if (f instanceof NegationPropertyFilter) {
				minus.add(f.getValue().toString());
			}
		}
	}

	/**
	 * A token that starts with a minus and has at least one more character goes to minus without
	 * the minus sign; every other non-blank token is trimmed and goes to plus. For the tokens a,
	 * -b and a lone -, plus gets a and - while minus gets b.
	 */
	private static void processInlineList(StringPropertyFilter filter, List<String> minus, List<String> plus) {
		String[] tokens = EngineUtil.split(filter.getValue(), ' ');
		for (String token : tokens) {
			if (StringUtils.isNotBlank(token)) {
				token = token.trim();
				if (token.startsWith("-") && token.length() > 1) {
					minus.add(token.substring(1));
				} else {
					plus.add(token);
				}
			}
		}
	}

	/**
	 * An equality filter supplies the text of its value and a free-text filter supplies its raw
	 * string. A later match overwrites an earlier one.
	 */
	private static void checkCode(String property, PropertyFilterable<?> f, FilterValue values) {
		if (f.appliesTo(property)) {
			if (f instanceof EqualPropertyFilter) {
				values.code = f.getValue().toString();
			}
			if (f instanceof StringPropertyFilter) {
				values.code = ((StringPropertyFilter) f).getValue();
			}
		}
	}

	/**
	 * Holds the values for one build call. The initializer gives every list an empty instance so
	 * the setters never get a null list, while code, dates, type and body stay null when no filter
	 * matches.
	 */
	private static final class FilterValue {

		String code;

		List<String> plusCategories;
		List<String> minusCategories;

		List<String> plusRegVersions;
		List<String> minusRegVersions;

		List<String> plusOperators;
		List<String> minusOperators;

		List<String> plusCodes;

		Date updateFrom;
		Date updateTo;

		List<String> plusLevelCodes;
		List<String> minusLevelCodes;

		String type;
		String body;

		{
			plusCategories = new ArrayList<>();
			minusCategories = new ArrayList<>();

			plusRegVersions = new ArrayList<>();
			minusRegVersions = new ArrayList<>();

			plusOperators = new ArrayList<>();
			minusOperators = new ArrayList<>();

			plusCodes = new ArrayList<>();

			plusLevelCodes = new ArrayList<>();
			minusLevelCodes = new ArrayList<>();
		}
	}
}
