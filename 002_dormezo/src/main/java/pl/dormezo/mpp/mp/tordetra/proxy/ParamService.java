/*
 * Passes evaluations and function calls to an engine instance that setup must hand over first.
 * Until then every delegating method throws. The engine reference is volatile and is read once per
 * call into a local, so setup may replace the engine while evaluations run. Each call then sees
 * either the old engine or the new one.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.core.HyperonEngineImpl;
import pl.dormezo.hyperon.runtime.core.RuntimeConfiguration;
import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;

/**
 * The engine as the program uses it: every evaluation of a parameter or call of a function goes
 * through this bean, which hands it to the engine built at startup ({@link #setup}).
 */
@Service
public class ParamService implements HyperonEngine {

    /**
     * Null until setup is called.
     */
    private volatile HyperonEngineImpl engine;

    /**
     * Sets the engine that evaluations go to.
     */
    public void setup(HyperonEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public ParamValue get(String paramName, ParamContext ctx) {
        return engine().get(paramName, ctx);
    }

    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        return engine().call(functionName, ctx, args);
    }

    /**
     * @return the engine's caches
     */
    public RuntimeConfiguration runtimeConfiguration() {
        return engine().getRuntimeConfiguration();
    }

    private HyperonEngineImpl engine() {
        // Copying the field once means the null check and the returned engine are the same object,
        // even if setup runs concurrently.
        HyperonEngineImpl e = engine;
        if (e == null) {
            throw new HyperonIllegalStateException("the engine is not set up yet");
        }
        return e;
    }
}
