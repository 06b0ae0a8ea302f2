/*
 * Each enum constant owns two independent profilers, one for invocation times and one for load
 * times. Because enum constants are single instances, the collected times live as long as the
 * class does.
 */
package pl.dormezo.hyperon.runtime.profiler.engine;

import java.util.List;

import pl.dormezo.hyperon.runtime.profiler.CommonProfiler;
import pl.dormezo.hyperon.runtime.profiler.ProfilerStat;

/**
 * Times of the engine's work, for parameters and for functions: invocations (measured with what
 * they call, "brutto") and loads, each keyed by parameter or function name.
 */
public enum EngineProfiler {

    PARAMETER, FUNCTION;

    private final CommonProfiler invokeProfiler = new CommonProfiler();
    private final CommonProfiler loadProfiler = new CommonProfiler();

    public CommonProfiler getInvokeProfiler() {
        return invokeProfiler;
    }

    public CommonProfiler getLoadProfiler() {
        return loadProfiler;
    }

    /**
     * The list holds sorted copies, so later timings do not change a list already handed out.
     */
    public List<ProfilerStat> getInvokeStats() {
        return invokeProfiler.getStatistics();
    }

    public List<ProfilerStat> getLoadStats() {
        return loadProfiler.getStatistics();
    }
}
