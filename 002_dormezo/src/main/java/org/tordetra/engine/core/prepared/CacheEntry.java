/*
 * Key-value pair with final fields, produced when a cache lists its contents; toString prints it
 * as "key -> value".
 */
package org.tordetra.engine.core.prepared;

/**
 * One entry of an engine cache, as listed for inspection.
 *
 * @param <T> the cached value
 */
public class CacheEntry<T> {

    private final String key;

    private final T value;

    public CacheEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + " -> " + value;
    }
}
