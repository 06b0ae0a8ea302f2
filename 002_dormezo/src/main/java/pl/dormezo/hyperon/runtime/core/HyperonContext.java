/*
 * Holds the values a parameter or function is evaluated against and resolves dotted paths against
 * them. get runs lookup, which first tries the whole path as a key and then walks its prefixes
 * from longest to shortest. Each prefix node that holds a nested ParamContext or Map is handed the
 * rest of the path through lookupIn. The typed getters go through value, which turns SKIP_PARENT
 * into null, and then convert with the shared static type instances. Level values are kept apart
 * from the keyed values: the constructor and setLevelValues replace the array, and getLevelValues
 * returns it as stored.
 */
package pl.dormezo.hyperon.runtime.core;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tordetra.engine.annotated.annotations.CtxPathParam;
import org.tordetra.engine.annotated.annotations.CtxPathParam.CtxAttrType;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.types.bool.BooleanType;
import org.tordetra.engine.types.date.DateType;
import org.tordetra.engine.types.integer.IntegerType;
import org.tordetra.engine.types.number.NumberType;
import org.tordetra.engine.types.string.StringType;

/**
 * The context parameters and functions are evaluated for ("ctx" in scripts). Values are set under
 * keys and read by path: a path is first looked up as a whole key ("policy.startDate"), then its
 * longest prefix that holds a nested context or map is asked for the rest of the path.
 * <p>
 * The input level values of a parameter are read by path, unless level values are given outright
 * (in level order), in which case they are used as they are.
 */
public class HyperonContext implements ParamContext {

    /**
     * Given by {@link #getNull()} of a context whose missing values must not be looked up further
     * in the context holding it: a lookup that reaches it ends with no value.
     */
    public static final Object SKIP_PARENT = new Object() {
        // Overridden only so that logs and debuggers show the marker by name rather than as an
        // anonymous object.
        @Override
        public String toString() {
            return "SKIP_PARENT";
        }
    };

    /**
     * One converter of each kind serves every context; the typed getters and the static accessors
     * share these same instances.
     */
    private static final StringType STRING_TYPE = new StringType();
    private static final IntegerType INTEGER_TYPE = new IntegerType();
    private static final NumberType NUMBER_TYPE = new NumberType();
    private static final DateType DATE_TYPE = new DateType();
    private static final BooleanType BOOLEAN_TYPE = new BooleanType();

    /**
     * Kept in insertion order, so toString lists values in the order they were set. A key may hold
     * null, and lookup returns that null as found rather than going on to search prefixes.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The engine reads levels by path when this is null or empty, then stores the array it read
     * back here through setLevelValues.
     */
    private Object[] levelValues;

    /**
     * @param levelValues input level values in level order; none to read the levels by path
     */
    public HyperonContext(Object... levelValues) {
        // A call with no arguments stores an empty array, not null; the engine treats both as
        // "read by path".
        this.levelValues = levelValues;
    }

    public static StringType getStringType() {
        return STRING_TYPE;
    }

    public static IntegerType getIntegerType() {
        return INTEGER_TYPE;
    }

    public static NumberType getNumberType() {
        return NUMBER_TYPE;
    }

    public static DateType getDateType() {
        return DATE_TYPE;
    }

    public static BooleanType getBooleanType() {
        return BOOLEAN_TYPE;
    }

    /**
     * Sets the value under the key, replacing an earlier one.
     */
    public HyperonContext set(String key, Object value) {
        // Returns this so that calls can be chained, e.g. new HyperonContext().set("a",
        // 1).set("b", 2).
        values.put(key, value);
        return this;
    }

    /**
     * @return the value at the path: a plain value, a nested context or a collection; what
     *         {@link #getNull()} gives when there is none
     */
    @Override
    public Object get(@CtxPathParam(allowed = {CtxAttrType.VALUE, CtxAttrType.NODE, CtxAttrType.COLLECTION}) String path) {
        // A key set to null and a path that is missing look the same here: both end as getNull().
        Object value = lookup(path);
        return value != null ? value : getNull();
    }

    public String getString(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
        // value(path) never hands SKIP_PARENT on, so each converter sees either a real value or
        // null.
        return STRING_TYPE.convert(value(path)).getValue();
    }

    public BigDecimal getNumber(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
        return NUMBER_TYPE.convert(value(path)).getValue();
    }

    public Integer getInteger(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
        return INTEGER_TYPE.convert(value(path)).getInteger();
    }

    public Date getDate(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
        return DATE_TYPE.convert(value(path)).getValue();
    }

    public Boolean getBoolean(@CtxPathParam(allowed = CtxAttrType.VALUE) String path) {
        return BOOLEAN_TYPE.convert(value(path)).getValue();
    }

    /**
     * The value of a path that holds none: null here; a subclass may give {@link #SKIP_PARENT}.
     */
    protected Object getNull() {
        return null;
    }

    @Override
    public Object[] getLevelValues() {
        return levelValues;
    }

    @Override
    public void setLevelValues(Object... levelValues) {
        this.levelValues = levelValues;
    }

    /**
     * @return the value at the path, {@link #SKIP_PARENT} read as no value
     */
    private Object value(String path) {
        // Goes through get rather than lookup so that a subclass's getNull applies. The marker is
        // then mapped back to null because the typed getters must not try to convert it.
        Object value = get(path);
        return value == SKIP_PARENT ? null : value;
    }

    private Object lookup(String path) {
        if (path == null) {
            return null;
        }
        // Uses containsKey rather than a null check: a whole key, even one set to null, wins over
        // any prefix match.
        if (values.containsKey(path)) {
            return values.get(path);
        }
        // For "a.b.c" the tries are prefix "a.b" with rest "c", then prefix "a" with rest "b.c".
        // The dot > 0 test stops before a leading dot would give an empty prefix.
        int dot = path.lastIndexOf('.');
        while (dot > 0) {
            Object node = values.get(path.substring(0, dot));
            // When a prefix has no node, or its node gives null for the rest, the loop moves on to
            // the next shorter prefix.
            if (node != null) {
                Object value = lookupIn(node, path.substring(dot + 1));
                // SKIP_PARENT from a nested node ends the whole lookup with no value, instead of
                // letting shorter prefixes be tried.
                if (value == SKIP_PARENT) {
                    return null;
                }
                if (value != null) {
                    return value;
                }
            }
            dot = path.lastIndexOf('.', dot - 1);
        }
        return null;
    }

    /**
     * A nested ParamContext gets the rest of the path as it is. A Map first tries the rest as a
     * whole key, then splits off the first segment and recurses into that entry. Any other kind of
     * node gives null.
     */
    private static Object lookupIn(Object node, String rest) {
        if (node instanceof ParamContext) {
            return ((ParamContext) node).get(rest);
        }
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            if (map.containsKey(rest)) {
                return map.get(rest);
            }
            // Only the first dot is split. For rest "x.y.z" with no key "x.y.z", the entry under
            // "x" is asked for "y.z"; a key "x.y" is never tried at this level.
            int dot = rest.indexOf('.');
            if (dot > 0 && map.get(rest.substring(0, dot)) != null) {
                return lookupIn(map.get(rest.substring(0, dot)), rest.substring(dot + 1));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "HyperonContext" + values;
    }
}
