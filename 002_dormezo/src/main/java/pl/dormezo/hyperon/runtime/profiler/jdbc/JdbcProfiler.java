/*
 * Process-wide holder of one CommonProfiler for SQL timings; the statement proxies feed it through
 * the singleton, and pages render it through ProfilerHelper.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc;

import java.io.PrintWriter;

import pl.dormezo.hyperon.runtime.profiler.CommonProfiler;
import pl.dormezo.hyperon.runtime.profiler.ProfilerHelper;

/**
 * Execution times of SQL statements run through a profiled data source, keyed by SQL text.
 */
public final class JdbcProfiler {

    /**
     * The instance is created eagerly with the class, so getSingleton needs no locking.
     */
    private static final JdbcProfiler SINGLETON = new JdbcProfiler();

    private final CommonProfiler profiler = new CommonProfiler();

    private JdbcProfiler() {
    }

    public static JdbcProfiler getSingleton() {
        return SINGLETON;
    }

    public void addTime(String sql, long millis) {
        profiler.addTime(sql, millis);
    }

    public CommonProfiler getProfiler() {
        return profiler;
    }

    public void clear() {
        profiler.clear();
    }

    /**
     * Writes the statistics into an HTML page (inside its pre-formatted block).
     */
    public void writeSummaryAsHtml(PrintWriter writer) {
        // A sorted snapshot is taken first, so timings added meanwhile do not disturb the rows
        // being written.
        ProfilerHelper.writeSummary(writer, profiler.getStatistics(), "jdbc statements (time in ms)");
    }
}
