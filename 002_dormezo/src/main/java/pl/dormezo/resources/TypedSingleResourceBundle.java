/*
 * Serves values from a map through ResourceBundle's two handle methods, which read only that map.
 */
package pl.dormezo.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A typed bundle backed by a map read from one resource (or empty).
 *
 * @param <T> type of the values
 */
public class TypedSingleResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    private final Map<String, T> entries;

    /**
     * An empty bundle.
     */
    public TypedSingleResourceBundle() {
        this(Collections.emptyMap());
    }

    public TypedSingleResourceBundle(Map<String, T> entries) {
        // Copied, so later changes to the caller's map do not reach the bundle.
        this.entries = new HashMap<>(entries);
    }

    @Override
    protected Object handleGetObject(String key) {
        // null for an absent key makes ResourceBundle search the parent bundle, then throw
        // MissingResourceException.
        return entries.get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        return entries.keySet();
    }

    @Override
    public Enumeration<String> getKeys() {
        // keySet() also holds the parent bundles' keys.
        return Collections.enumeration(keySet());
    }
}
