/*
 * Contract for the cache of prepared parameters, keyed by name. Entries can be dropped by name, by
 * the id of the source parameter, or all at once. list() returns them as CacheEntry pairs for
 * inspection.
 */
package org.tordetra.engine.core.prepared;

import java.util.List;

/**
 * Parameters prepared for evaluation, kept by the key they were prepared under.
 */
public interface PreparedParamCache {

    void put(String paramName, PreparedParameter pp);

    /**
     * The prepared parameter, or null.
     */
    PreparedParameter get(String paramName);

    void invalidate(String paramName);

    /**
     * Drops the entries prepared from the parameter of this id.
     */
    void invalidate(int id);

    /**
     * Drops every entry.
     */
    void invalidate();

    /**
     * A modifiable copy of the entries.
     */
    List<CacheEntry<PreparedParameter>> list();
}
