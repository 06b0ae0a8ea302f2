/*
 * Resolves a Groovy function to its compiled script class and runs it with a fresh variable
 * binding on each call. invoke first looks in compileCache by implementation id, and only on a
 * miss asks CachedGroovyShell, which keys its own cache by text. It then fills a Binding from the
 * global objects, the context and the positional arguments named by argumentNames.
 * RhinoFunctionInvoker reuses argumentNames to build its function header.
 */
package pl.dormezo.hyperon.runtime.invoker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionInvoker;

import groovy.lang.Binding;
import groovy.lang.Script;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.groovy.shell.CachedGroovyShell;
import pl.dormezo.hyperon.runtime.function.groovy.shell.CompiledGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;

/**
 * Runs Groovy functions. A body is compiled once per implementation id into a script class; each
 * call runs a new script instance whose variables are the global objects (mpp, hyperon, log,
 * date, ...), the context "ctx" and the arguments under the names of the formal arguments.
 */
public class GroovyFunctionInvoker implements FunctionInvoker {

    /**
     * Read afresh on every call, so an object added here reaches functions compiled earlier
     * without recompiling them.
     */
    private final Map<String, Object> globalObjects = new ConcurrentHashMap<>();

    /**
     * Keyed by implementation id, not by body text, so a changed body under the same id keeps
     * running the old class until invalidate is called.
     */
    private final Map<Integer, CompiledGroovyFunction> compileCache = new ConcurrentHashMap<>();

    private final CachedGroovyShell shell = new CachedGroovyShell();

    /**
     * Makes the object reachable from every function under the name.
     */
    public void addGlobalObject(String name, Object object) {
        globalObjects.put(name, object);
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
    public HashMap<Integer, CompiledGroovyFunction> getCompileCacheSnapshot() {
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
     * Runs the function for the context with the arguments, in the order of its formal arguments;
     * missing arguments are null.
     *
     * @throws org.codehaus.groovy.control.CompilationFailedException when the body does not compile
     */
    public Object invoke(Function function, ParamContext ctx, Object[] args) {
        MpGroovyFunction f = groovyFunction(function);
        CompiledGroovyFunction compiled = compileCache.get(f.getImplId());
        if (compiled == null) {
            Class<? extends Script> scriptClass = shell.compile(f.getBody(), f.getName());
            compiled = new CompiledGroovyFunction(f.getImplId(), scriptClass.getName() + ".groovy", scriptClass);
            compileCache.put(f.getImplId(), compiled);
        }
        Binding binding = new Binding();
        // Globals go in first, then "ctx", then the arguments, so a later name overwrites an
        // earlier one: an argument named like a global hides that global within this call.
        for (Map.Entry<String, Object> e : globalObjects.entrySet()) {
            binding.setVariable(e.getKey(), e.getValue());
        }
        binding.setVariable("ctx", ctx);
        String[] names = argumentNames(f.getArgs());
        for (int i = 0; i < names.length; i++) {
            // Arguments pair with names by position: the names "amount, rate" with args {10} bind
            // amount to 10 and rate to null, and extra arguments are ignored.
            binding.setVariable(names[i], args != null && i < args.length ? args[i] : null);
        }
        // A new script instance on each call keeps script-level state from one call out of the
        // next.
        return InvokerHelper.createScript(compiled.getCompiled(), binding).run();
    }

    private static MpGroovyFunction groovyFunction(Function function) {
        if (function instanceof MpGroovyFunction) {
            return (MpGroovyFunction) function;
        }
        throw new HyperonRuntimeException("not a groovy function: " + function);
    }

    /**
     * @return the names of the formal arguments that take the call's arguments, in order; a
     *         declared "ctx" (every function declares it) is the context, not one of them
     */
    static String[] argumentNames(String args) {
        if (StringUtils.isBlank(args)) {
            return new String[0];
        }
        // "ctx, amount , rate" gives {"amount","rate"}: parts are trimmed, the empty parts from
        // ",," are dropped, and "ctx" is removed wherever it stands.
        return Arrays.stream(args.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty() && !"ctx".equals(name))
                .toArray(String[]::new);
    }
}
