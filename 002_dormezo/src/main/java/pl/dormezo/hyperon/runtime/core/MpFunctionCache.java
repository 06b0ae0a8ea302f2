/*
 * Holds loaded functions in a concurrent map under the key they were loaded with. Put replaces any
 * function under the same key, get returns null for an absent key, and the two invalidate calls
 * drop one key or everything.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.CacheEntry;

/**
 * The engine's loaded functions, by the key they were loaded under (code@version:session).
 */
public class MpFunctionCache implements FunctionCache {

    private final Map<String, Function> cache = new ConcurrentHashMap<>();

    @Override
    public void put(String functionName, Function function) {
        cache.put(functionName, function);
    }

    @Override
    public Function get(String functionName) {
        return cache.get(functionName);
    }

    @Override
    public void invalidate(String functionName) {
        cache.remove(functionName);
    }

    @Override
    public void invalidate() {
        cache.clear();
    }

    @Override
    public List<CacheEntry<Function>> list() {
        List<CacheEntry<Function>> list = new ArrayList<>(cache.size());
        // Returns a new list built from the entries, so later puts or removals do not change it.
        cache.forEach((key, f) -> list.add(new CacheEntry<>(key, f)));
        return list;
    }
}
