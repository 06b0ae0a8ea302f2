/*
 * Keeps one SimpleDateFormat per pattern for each thread, created on first request, so callers on
 * different threads never share an instance.
 */
package org.tordetra.engine.types.date;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out {@link SimpleDateFormat} instances, one per pattern and thread, since the class is not
 * thread-safe. The returned format must not be passed to another thread.
 */
public final class SimpleDateFormatPool {

    private static final ThreadLocal<Map<String, SimpleDateFormat>> POOL = ThreadLocal.withInitial(HashMap::new);

    private SimpleDateFormatPool() {
    }

    public static SimpleDateFormat get(String pattern) {
        // Settings changed on the returned instance, such as leniency, stay for later callers on
        // the same thread.
        return POOL.get().computeIfAbsent(pattern, SimpleDateFormat::new);
    }
}
