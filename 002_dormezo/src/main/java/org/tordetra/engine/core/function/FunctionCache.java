/*
 * Contract for a cache of loaded functions keyed by name. Entries can be dropped one name at a
 * time or all at once, and list() returns them as CacheEntry pairs for inspection.
 */
package org.tordetra.engine.core.function;

import java.util.List;

import org.tordetra.engine.core.prepared.CacheEntry;

/**
 * Functions the engine has loaded, by name.
 */
public interface FunctionCache {

    void put(String functionName, Function function);

    /**
     * The cached function, or null.
     */
    Function get(String functionName);

    void invalidate(String functionName);

    /**
     * Drops every entry.
     */
    void invalidate();

    /**
     * A modifiable copy of the entries.
     */
    List<CacheEntry<Function>> list();
}
