/*
 * Holds prepared parameters in a concurrent map under their preparation key. Besides removing one
 * key or all of them, it can drop every entry whose definition has a given id, whatever key the
 * entry is stored under.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.model.MpParameter;

/**
 * The engine's prepared parameters, by the key they were prepared under (code@version:session).
 */
public class MpPreparedParamCache implements PreparedParamCache {

    private final Map<String, PreparedParameter> cache = new ConcurrentHashMap<>();

    @Override
    public void put(String paramName, PreparedParameter pp) {
        cache.put(paramName, pp);
    }

    @Override
    public PreparedParameter get(String paramName) {
        return cache.get(paramName);
    }

    @Override
    public void invalidate(String paramName) {
        cache.remove(paramName);
    }

    @Override
    public void invalidate(int id) {
        // Only entries whose metadata is an MpParameter with a non-null id are compared; the
        // Integer is unboxed against id, so id 5 removes entries under any key whose definition id
        // is 5.
        cache.values().removeIf(pp -> pp.getMetadata() instanceof MpParameter
                && ((MpParameter) pp.getMetadata()).getId() != null
                && ((MpParameter) pp.getMetadata()).getId() == id);
    }

    @Override
    public void invalidate() {
        cache.clear();
    }

    @Override
    public List<CacheEntry<PreparedParameter>> list() {
        List<CacheEntry<PreparedParameter>> list = new ArrayList<>(cache.size());
        cache.forEach((key, pp) -> list.add(new CacheEntry<>(key, pp)));
        return list;
    }
}
