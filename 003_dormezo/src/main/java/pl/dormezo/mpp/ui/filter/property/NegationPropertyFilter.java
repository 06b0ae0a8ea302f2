/*
 * Wraps another property filter and inverts only its filter result. Property name, value, values
 * and appliesTo all pass through unchanged, so the negation still targets the same property.
 */
package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;

public class NegationPropertyFilter<T> implements PropertyFilterable<T> {

	private PropertyFilterable<T> filterable;

	public NegationPropertyFilter(PropertyFilterable<T> filterable) {
		this.filterable = filterable;
	}

	@Override
	public boolean appliesTo(String property) {
		return filterable.appliesTo(property);
	}

	@Override
	public String getProperty() {
		return filterable.getProperty();
	}

	@Override
	public T getValue() {
		return filterable.getValue();
	}

	@Override
	public Collection<T> getValues() {
		return filterable.getValues();
	}

	@Override
	public boolean filter(T value) {
		return !filterable.filter(value);
	}
}
