/*
 * Map-backed ParamContext. Values are added through with(), which refuses a duplicate key unless
 * overwriting is allowed. get() resolves a dotted path by trying the whole key first, then
 * descending into a nested ParamContext or Map found under the first segment. Level values are
 * held apart from the map, and while they are null, levels are read by path. The LinkedHashMap
 * keeps insertion order, so toString lists keys in the order they were added.
 */
package org.tordetra.engine.core.context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A context held as a map of keys to values. A path is first looked up as a whole key, so
 * "proposal.calculationDate" may be stored under that name; failing that, its first segment names
 * a nested context or map and the rest of the path is looked up there.
 */
public class DefaultContext implements ParamContext {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object[] levelValues;

    public DefaultContext() {
    }

    public DefaultContext(Object... levelValues) {
        this.levelValues = levelValues;
    }

    /**
     * Adds a value under the key. Adding a key twice is refused with
     * {@link IllegalStateException} unless {@code allowOverwrite} is set.
     */
    public DefaultContext with(String key, Object value, boolean allowOverwrite) {
        // The check uses containsKey rather than get != null, so a key stored with a null value
        // still counts as taken.
        if (!allowOverwrite && values.containsKey(key)) {
            throw new IllegalStateException("context already holds a value for key: " + key);
        }
        values.put(key, value);
        return this;
    }

    public DefaultContext with(String key, Object value) {
        return with(key, value, false);
    }

    @Override
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        // Only the first dot splits. For "a.b.c" the code looks up "a" and passes "b.c" on, where
        // the whole-key check runs again before any further split.
        int dot = path.indexOf('.');
        // dot > 0 means a path starting with a dot, e.g. ".x", is never split; unless it is a key,
        // it gives null.
        if (dot > 0) {
            Object node = values.get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (node instanceof ParamContext) {
                return ((ParamContext) node).get(rest);
            }
            if (node instanceof Map) {
                return getFromMap((Map<?, ?>) node, rest);
            }
        }
        return null;
    }

    private static Object getFromMap(Map<?, ?> map, String path) {
        // Resolves the path the same way as get, but over a plain map; a nested ParamContext hands
        // the rest of the path to its own get.
        if (map.containsKey(path)) {
            return map.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object node = map.get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (node instanceof ParamContext) {
                return ((ParamContext) node).get(rest);
            }
            if (node instanceof Map) {
                return getFromMap((Map<?, ?>) node, rest);
            }
        }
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

    @Override
    public String toString() {
        return "DefaultContext" + values;
    }
}
