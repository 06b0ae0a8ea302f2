/*
 * Compiles Rhino function bodies into JavaScript functions bound to one shared top-level scope,
 * then calls them with converted arguments. getScope builds that scope lazily from the global
 * objects and the cast helpers, then seals it. compile wraps the preprocessed body in a function
 * header. invoke enters a Rhino context, compiles on a cache miss, calls the function and converts
 * the result to Java. Changing the globals or the context factory drops the scope and every
 * compiled function together, because each compiled function keeps its scope.
 */
package pl.dormezo.hyperon.runtime.invoker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionInvoker;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.invoker.context.RhinoContextFactory;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;

/**
 * Runs Rhino (JavaScript) functions. A body is compiled once per implementation id into
 * {@code function name(ctx, <formal arguments>) { <body> }}, the header standing on line 0 so that
 * Rhino reports errors at the body's own line numbers. Functions run in one shared, sealed scope
 * holding the global objects (mpp, hyperon, log, date, math, ...) and the standard casts
 * (_int(x), _num(x, scale) ...); the context comes as the hidden first argument "ctx".
 */
public class RhinoFunctionInvoker implements FunctionInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(RhinoFunctionInvoker.class);

    /**
     * The helpers call methods on a global object named "type", which must therefore be added
     * through addGlobalObject before a function uses them. The test y===undefined picks the
     * one-argument method when no scale is passed, so _num(x) calls type.getNumber(x) and _num(x,
     * 2) calls type.getNumber(x, 2).
     */
    private static final String STD_FUNCTIONS = ""
            + "function _integer(x){return type.getInteger(x);}\n"
            + "function _number(x,y){return y===undefined ? type.getNumber(x) : type.getNumber(x,y);}\n"
            + "function _decimal(x,y){return y===undefined ? type.getDecimal(x) : type.getDecimal(x,y);}\n"
            + "function _date(x){return type.getDate(x);}\n"
            + "function _boolean(x){return type.getBoolean(x);}\n"
            + "function _string(x){return type.getString(x);}\n"
            + "function _int(x){return _integer(x);}\n"
            + "function _bool(x){return _boolean(x);}\n"
            + "function _str(x){return _string(x);}\n"
            + "function _num(x,y){return _number(x,y);}\n"
            + "function _dec(x,y){return _decimal(x,y);}\n";

    /**
     * Plain LinkedHashMap, read and written only inside synchronized methods; its order is the
     * order in which properties go onto the scope.
     */
    private final Map<String, Object> globalObjects = new LinkedHashMap<>();

    private final Map<Integer, org.mozilla.javascript.Function> compileCache = new ConcurrentHashMap<>();

    private volatile ContextFactory contextFactory = new RhinoContextFactory();

    /**
     * Null until the first call after creation or after a reset; it is written under the instance
     * lock, and volatile publishes the new value to other threads.
     */
    private volatile ScriptableObject sharedScope;

    /**
     * Makes the object reachable from every function under the name. Functions compiled so far
     * are dropped, as they were bound to the scope without it.
     */
    public synchronized void addGlobalObject(String name, Object object) {
        globalObjects.put(name, object);
        resetScope();
    }

    public synchronized void initContextFactory(RhinoContextFactory factory) {
        this.contextFactory = factory;
        resetScope();
    }

    /**
     * Drops the compiled body of the implementation, so that it is compiled again on next use.
     */
    public void invalidate(int implId) {
        compileCache.remove(implId);
    }

    /**
     * @return the compiled functions by implementation id, as a copy
     */
    public Map<Integer, org.mozilla.javascript.Function> getCompileCacheSnapshot() {
        return new HashMap<>(compileCache);
    }

    /**
     * Runs the function with no context.
     */
    @Override
    public Object invoke(Function function, Object... args) {
        return invoke(function, null, args);
    }

    /**
     * Runs the function for the context with the arguments, in the order of its formal
     * arguments.
     *
     * @return the result as a Java object: null for undefined, wrapped Java objects unwrapped,
     *         JavaScript strings as String
     * @throws org.mozilla.javascript.RhinoException when the body does not compile or fails
     */
    public Object invoke(Function function, ParamContext ctx, Object[] args) {
        MpRhinoFunction f = rhinoFunction(function);
        // enterContext binds a Context to the current thread, and the Context.exit in the finally
        // block must pair with it on every path, including a failing compile or call.
        Context cx = contextFactory.enterContext();
        try {
            ScriptableObject scope = getScope(cx);
            org.mozilla.javascript.Function compiled = compileCache.get(f.getImplId());
            if (compiled == null) {
                compiled = compile(cx, scope, f);
                compileCache.put(f.getImplId(), compiled);
            }
            // The context takes slot 0 and the arguments shift by one, so args {5, "x"} give {ctx,
            // 5, "x"}. Without a context, slot 0 is undefined, and a null args array gives only
            // that slot.
            Object[] jsArgs = new Object[(args == null ? 0 : args.length) + 1];
            jsArgs[0] = ctx == null ? Undefined.instance : Context.javaToJS(ctx, scope);
            for (int i = 1; i < jsArgs.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i - 1], scope);
            }
            return toJava(compiled.call(cx, scope, scope, jsArgs));
        } finally {
            Context.exit();
        }
    }

    private static MpRhinoFunction rhinoFunction(Function function) {
        if (function instanceof MpRhinoFunction) {
            return (MpRhinoFunction) function;
        }
        throw new HyperonRuntimeException("not a rhino function: " + function);
    }

    private org.mozilla.javascript.Function compile(Context cx, ScriptableObject scope, MpRhinoFunction f) {
        String body = new RhinoPreprocessor(f.getBody()).preprocess().get();
        StringBuilder source = new StringBuilder(body.length() + 64);
        source.append("function ").append(identifier(f.getName())).append("(ctx");
        for (String arg : GroovyFunctionInvoker.argumentNames(f.getArgs())) {
            source.append(", ").append(arg);
        }
        source.append(") {\n").append(body).append("\n}");
        LOG.debug("compiling rhino function {} (impl #{})", f.getName(), f.getImplId());
        return cx.compileFunction(scope, source.toString(), f.getName(), 0, null);
    }

    /**
     * @return the name with every character that may not stand in a JavaScript identifier
     *         replaced by '_', e.g. "tariff.premium" gives "tariff_premium"
     */
    private static String identifier(String name) {
        StringBuilder sb = new StringBuilder(name == null ? "f" : name);
        // Java identifier rules are used for the check. A null name gives "f", an empty name gives
        // "_", and "2x" becomes "_2x" before any other disallowed characters are replaced.
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isJavaIdentifierPart(sb.charAt(i))) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    private synchronized ScriptableObject getScope(Context cx) {
        if (sharedScope == null) {
            // The second argument seals the standard objects, so functions cannot redefine
            // built-ins such as Math or Object.
            ScriptableObject scope = cx.initStandardObjects(null, true);
            for (Map.Entry<String, Object> e : globalObjects.entrySet()) {
                ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
            }
            // The helpers are evaluated after the globals are put and before sealing, because a
            // sealed scope would reject their definitions.
            cx.evaluateString(scope, STD_FUNCTIONS, "std", 1, null);
            // Once sealed, the scope rejects new or changed properties, so a function that assigns
            // a variable it did not declare fails instead of leaking the value into other calls.
            scope.sealObject();
            sharedScope = scope;
        }
        return sharedScope;
    }

    private void resetScope() {
        sharedScope = null;
        compileCache.clear();
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        // Wrapped Java objects are unwrapped before the CharSequence test. Rhino's own string
        // values then become String, and numbers and other values pass through unchanged.
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value;
    }
}
