/*
 * Matches one string value of a property, either exactly or ignoring case, with StringUtils
 * comparisons that accept null.
 */
package pl.dormezo.mpp.ui.filter.property;

import org.apache.commons.lang3.StringUtils;

public class StringPropertyFilter extends EqualPropertyFilter<String> {

    private boolean ignoreCase;

    public StringPropertyFilter(String property, String value, boolean ignoreCase) {
        super(property, value);
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean filter(String value) {
        // Compares only against the first stored value. Two nulls count as equal in both modes.
        return ignoreCase ? StringUtils.equalsIgnoreCase(getValue(), value) : StringUtils.equals(getValue(), value);
    }
}
