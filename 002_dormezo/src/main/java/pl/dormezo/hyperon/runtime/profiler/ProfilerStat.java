/*
 * Keeps a running count, total, minimum and maximum for one key. add and copy synchronize on the
 * instance, so a copy sees all four fields from the same moment.
 */
package pl.dormezo.hyperon.runtime.profiler;

/**
 * Statistics of one profiled key: how many times it was measured and the total, shortest and
 * longest time (or other measure) recorded.
 */
public class ProfilerStat {

    private final Object key;
    private long count;
    private long total;
    /**
     * These sentinel extremes let the first add set both min and max; the getters hide them while
     * count is zero.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public ProfilerStat(Object key) {
        this.key = key;
    }

    synchronized void add(long time) {
        // E.g. times 5, 12 and 7 give count 3, total 24, min 5, max 12 and an average of 8.0.
        count++;
        total += time;
        min = Math.min(min, time);
        max = Math.max(max, time);
    }

    synchronized ProfilerStat copy() {
        ProfilerStat c = new ProfilerStat(key);
        c.count = count;
        c.total = total;
        c.min = min;
        c.max = max;
        return c;
    }

    public Object getKey() {
        return key;
    }

    public long getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    public long getMin() {
        return count == 0 ? 0 : min;
    }

    public long getMax() {
        return count == 0 ? 0 : max;
    }

    public double getAvg() {
        return count == 0 ? 0 : (double) total / count;
    }

    @Override
    public String toString() {
        return key + "[count=" + count + ", total=" + total + "]";
    }
}
