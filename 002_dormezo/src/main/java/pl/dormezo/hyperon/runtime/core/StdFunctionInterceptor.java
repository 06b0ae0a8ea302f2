/*
 * Resolves "$f" and "$p" level creators by handing them to a CascadeEvaluator together with the
 * engine and the current context; any other creator is rejected before evaluation.
 */
package pl.dormezo.hyperon.runtime.core;

import org.tordetra.engine.core.context.ParamContext;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * The standard level creators: "$f function(args)[level]", the result of a function, and
 * "$p parameter[level]", a cell of another parameter's value, both for the context being
 * evaluated and through the given engine.
 */
public class StdFunctionInterceptor implements LevelCreatorInterceptor {

    private final HyperonEngine engine;

    private final CascadeEvaluator cascades = new CascadeEvaluator();

    public StdFunctionInterceptor(HyperonEngine engine) {
        this.engine = engine;
    }

    /**
     * @throws HyperonRuntimeException for a level creator of another form
     */
    @Override
    public Object createLevelValue(String levelCreator, ParamContext ctx) {
        // The form is checked first, so an unsupported creator fails with its own text instead of
        // reaching the evaluator.
        if (!CascadeEvaluator.isCascade(levelCreator)) {
            throw new HyperonRuntimeException("unknown level creator: " + levelCreator);
        }
        return cascades.evaluate(engine, levelCreator, ctx);
    }
}
