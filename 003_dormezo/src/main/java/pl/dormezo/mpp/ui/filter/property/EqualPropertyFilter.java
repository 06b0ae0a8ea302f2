/*
 * Holds a property name with one or more values and matches a property by name with
 * StringUtils.equals, so two null names also match. The class's own filter method returns false
 * for every value; StringPropertyFilter overrides it with a real comparison.
 */
package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EqualPropertyFilter<T> implements PropertyFilterable<T> {

    private String property;
    private List<T> values;

    public EqualPropertyFilter(String property, T value) {
        this.property = property;
        this.values = Collections.singletonList(value);
    }

    public EqualPropertyFilter(String property, List<T> values) {
        this.property = property;
        this.values = values;
    }

    @Override
    public T getValue() {
        // Returns the first value, and throws if the list passed to the constructor is empty.
        return values.get(0);
    }

    @Override
    public Collection<T> getValues() {
        return values;
    }

    @Override
    public boolean filter(T value) {
        return false;
    }

    @Override
    public boolean appliesTo(String property) {
        return StringUtils.equals(this.property, property);
    }

    @Override
    public String getProperty() {
        return property;
    }
}
