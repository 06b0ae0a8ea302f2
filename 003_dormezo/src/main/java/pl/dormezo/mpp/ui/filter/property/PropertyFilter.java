/*
 * Adds no behaviour to EqualPropertyFilter; both constructors pass the property and the value or
 * values straight through.
 */
package pl.dormezo.mpp.ui.filter.property;

import java.util.List;

public class PropertyFilter<T> extends EqualPropertyFilter<T> {

	public PropertyFilter(String property, T value) {
		super(property, value);
	}

	public PropertyFilter(String property, List<T> values) {
		super(property, values);
	}
}
