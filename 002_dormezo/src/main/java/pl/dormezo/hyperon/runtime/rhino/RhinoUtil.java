/*
 * Gives function code three stateless helpers: a fallback for null, an emptiness test over texts,
 * collections, maps, parameter values and arrays, and a builder of a modifiable list. No fields
 * are kept, so one instance can serve every call.
 */
package pl.dormezo.hyperon.runtime.rhino;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.tordetra.engine.core.output.ParamValue;

/**
 * General helpers for functions ("util").
 */
public class RhinoUtil {

    /**
     * @return the value, or the default when the value is null
     */
    public Object nvl(Object value, Object defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * @return whether the value is null, blank text, or an empty collection, map, array or
     *         parameter value
     */
    public boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as empty, so "  " gives true.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof ParamValue) {
            return ((ParamValue) value).size() == 0;
        }
        // Any other object that is not an array, such as a number, is never empty; an array is
        // empty only at length zero.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    /**
     * @return a new modifiable Java list of the items
     */
    public List<Object> list(Object... items) {
        // The copy makes the list resizable; Arrays.asList alone gives a fixed-size view backed by
        // the varargs array.
        return new ArrayList<>(Arrays.asList(items));
    }
}
