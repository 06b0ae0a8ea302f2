package pl.dormezo.hyperon.runtime.core;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;

/**
 * What scripts, level creators, cascades and domain attributes evaluate through: a parameter's
 * value for a context, and a function's result for a context and arguments.
 */
public interface HyperonEngine {

    /**
     * @throws org.tordetra.engine.core.UnknownParameterException when no parameter has the name
     * @throws org.tordetra.engine.core.ParameterValueNotFoundException when no row matches and the
     *                                                                  parameter is not nullable
     */
    ParamValue get(String paramName, ParamContext ctx);

    /**
     * @throws pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException when no function has
     *                                                                      the name, or it fails
     */
    Object call(String functionName, ParamContext ctx, Object... args);
}
