/*
 * Accumulates measurements per key in a concurrent map of ProfilerStat objects and hands out
 * sorted copies, so reporting never shares live counters with the threads still adding times.
 */
package pl.dormezo.hyperon.runtime.profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects measurements (usually times in milliseconds) per key. Safe for concurrent use.
 */
public class CommonProfiler {

    private final Map<Object, ProfilerStat> stats = new ConcurrentHashMap<>();

    public void addTime(Object key, long time) {
        // computeIfAbsent creates each key's stat only once, even under contention;
        // ConcurrentHashMap refuses null keys, so a null key throws NullPointerException.
        stats.computeIfAbsent(key, ProfilerStat::new).add(time);
    }

    /**
     * @return a snapshot of the statistics, ordered by key text
     */
    public List<ProfilerStat> getStatistics() {
        List<ProfilerStat> result = new ArrayList<>(stats.size());
        for (ProfilerStat stat : stats.values()) {
            result.add(stat.copy());
        }
        // Keys are compared as text, so numeric keys sort "10" before "9".
        result.sort((a, b) -> String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey())));
        return result;
    }

    public void clear() {
        stats.clear();
    }
}
