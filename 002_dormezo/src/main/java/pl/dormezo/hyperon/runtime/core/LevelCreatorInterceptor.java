package pl.dormezo.hyperon.runtime.core;

import org.tordetra.engine.core.context.ParamContext;

/**
 * Produces the value of an input level whose source is a level creator ("$f function",
 * "$p parameter") rather than a context path.
 */
public interface LevelCreatorInterceptor {

    /**
     * @param levelCreator the level's source, starting with "$"
     * @return the level's value for the context
     */
    Object createLevelValue(String levelCreator, ParamContext ctx);
}
