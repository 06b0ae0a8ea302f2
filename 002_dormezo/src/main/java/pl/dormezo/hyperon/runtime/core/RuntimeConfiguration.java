/*
 * Holds the parameter and function caches passed to its constructor and hands back those same
 * instances, so invalidating through them affects every other holder of them.
 */
package pl.dormezo.hyperon.runtime.core;

import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.PreparedParamCache;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The caches of a running engine, for those that inspect or invalidate them.
 */
@Getter
@AllArgsConstructor
public class RuntimeConfiguration {

    private final PreparedParamCache paramCache;

    private final FunctionCache functionCache;
}
