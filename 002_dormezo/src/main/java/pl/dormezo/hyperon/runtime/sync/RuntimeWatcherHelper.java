/*
 * Drops cached functions whose id matches a changed one, so the engine loads them again on next
 * use. It walks every entry of the function cache and recognises only the two function types that
 * carry an id. Other functions are never dropped.
 */
package pl.dormezo.hyperon.runtime.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.CacheEntry;

import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;

/**
 * Keeps the engine's caches in step with changes the watchers find.
 */
public final class RuntimeWatcherHelper {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeWatcherHelper.class);

    private RuntimeWatcherHelper() {
    }

    /**
     * Drops from the cache every entry holding the function of the given id, so that it is loaded
     * again on next use. A null cache (not initialised yet) holds nothing.
     */
    public static void invalidateFunction(FunctionCache cache, int functionId) {
        if (cache == null) {
            return;
        }
        // The loop does not stop at the first match, so every key that holds the function is
        // invalidated.
        for (CacheEntry<Function> entry : cache.list()) {
            Integer id = functionId(entry.getValue());
            // The id is unboxed after the null check; comparing two Integer objects with == would
            // compare identities instead of values.
            if (id != null && id == functionId) {
                LOG.debug("invalidating function cache entry: {}", entry.getKey());
                cache.invalidate(entry.getKey());
            }
        }
    }

    private static Integer functionId(Function function) {
        if (function instanceof MpRhinoFunction) {
            return ((MpRhinoFunction) function).getId();
        }
        if (function instanceof MpGroovyFunction) {
            return ((MpGroovyFunction) function).getId();
        }
        return null;
    }
}
