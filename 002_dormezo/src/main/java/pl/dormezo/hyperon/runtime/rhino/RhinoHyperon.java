/*
 * Thin bridge from scripts to the engine: both methods pass straight to HyperonEngine with the
 * caller's context and add no checks of their own.
 */
package pl.dormezo.hyperon.runtime.rhino;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.HyperonEngine;

/**
 * The engine as functions see it ("mpp" and "hyperon"): parameter values and calls of other
 * functions, for the context the function is given.
 */
public class RhinoHyperon {

    private final HyperonEngine engine;

    public RhinoHyperon(HyperonEngine engine) {
        this.engine = engine;
    }

    /**
     * @return the value of the parameter for the context, e.g. {@code mpp.get('tariff', ctx)}
     */
    public ParamValue get(String paramName, ParamContext ctx) {
        return engine.get(paramName, ctx);
    }

    /**
     * @return the result of the function for the context and arguments, e.g.
     *         {@code mpp.call('premium', ctx, 100)}
     */
    public Object call(String functionName, ParamContext ctx, Object... args) {
        // The script's extra arguments arrive as one array and are passed on unchanged; with none,
        // the array is empty.
        return engine.call(functionName, ctx, args);
    }
}
