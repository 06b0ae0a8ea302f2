/*
 * Joins and trims the dot-separated extension property names; ExtensionComponentProvider splits
 * each parameter code at the first PROPERTY_SEPARATOR.
 */
package pl.dormezo.mpp.ui.extension;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the dotted extension property names, e.g. "button.approve.action.get".
 */
public final class PropertyUtils {

    public static final String PROPERTY_SEPARATOR = ".";

    private PropertyUtils() {
        throw new IllegalStateException();
    }

    /**
     * "action" gives "action.".
     */
    public static String addPropertySeparator(String property) {
        return property + PROPERTY_SEPARATOR;
    }

    /**
     * Drops the prefix when the property starts with it, e.g. "action.get" less "action." gives
     * "get"; any other property is returned as it is.
     */
    public static String removePrefix(String property, String prefix) {
        // removeStart returns the property unchanged for a null or empty prefix, and returns null
        // for a null property.
        return StringUtils.removeStart(property, prefix);
    }
}
