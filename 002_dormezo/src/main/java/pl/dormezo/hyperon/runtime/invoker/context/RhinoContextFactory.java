/*
 * A Rhino ContextFactory that sets up every new context before handing it out, and forces the
 * error-location feature on whatever the base factory says.
 */
package pl.dormezo.hyperon.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes the Rhino contexts functions run in: ECMAScript 6 language level, interpreted mode (no
 * class is generated per function, and error lines are exact), error messages with their source
 * location, and Java strings and numbers returned by global objects seen by scripts as JavaScript
 * values.
 */
public class RhinoContextFactory extends ContextFactory {

    /**
     * Rhino treats an optimization level of -1 as interpreted mode.
     */
    private static final int INTERPRETED = -1;

    @Override
    protected Context makeContext() {
        Context cx = super.makeContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(INTERPRETED);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        // Only this one feature is overridden; every other feature keeps the base factory's
        // default.
        if (featureIndex == Context.FEATURE_LOCATION_INFORMATION_IN_ERROR) {
            return true;
        }
        return super.hasFeature(cx, featureIndex);
    }
}
