/*
 * Runs the Rhino and Groovy invokers directly on function models. Each model carries a
 * comma-separated argument list, and a leading "ctx" receives the HyperonContext given to invoke.
 * Objects passed to addGlobalObject are visible by name inside the body. Errors in the body
 * surface as the script engine's own exceptions.
 */
package pl.dormezo.hyperon.runtime.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;
import org.mozilla.javascript.EvaluatorException;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.function.groovy.shell.CachedGroovyShell;
import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;
import pl.dormezo.hyperon.runtime.rhino.RhinoType;

public class FunctionInvokersTest {

    @Test
    public void rhinoFunctionGetsArgumentsContextAndGlobals() {
        RhinoFunctionInvoker invoker = new RhinoFunctionInvoker();
        invoker.addGlobalObject("type", new RhinoType());
        MpRhinoFunction f = new MpRhinoFunction(1, 1, "tariff.premium", "ctx, base, rate",
                "var factor = ctx.getNumber('factor');\nreturn _dec(base * rate * factor, 2);");

        // With factor 2, base 100 and rate 0.1234: 100 × 0.1234 × 2 = 24.68, which _dec rounds to
        // two places as a BigDecimal.
        Object result = invoker.invoke(f, new HyperonContext().set("factor", 2), new Object[]{100, 0.1234});

        assertEquals(new BigDecimal("24.68"), result);
    }

    @Test
    public void rhinoBodyErrorIsReportedAtItsLine() {
        RhinoFunctionInvoker invoker = new RhinoFunctionInvoker();
        // The body's syntax error sits on its second line.
        MpRhinoFunction f = new MpRhinoFunction(2, 2, "broken", "a", "var x = a;\nvar y = ;\nreturn y;");

        EvaluatorException e = assertThrows(EvaluatorException.class, () -> invoker.invoke(f, 1));

        assertEquals(2, e.lineNumber());
    }

    @Test
    public void groovyFunctionGetsArgumentsContextAndGlobals() {
        GroovyFunctionInvoker invoker = new GroovyFunctionInvoker();
        invoker.addGlobalObject("type", new RhinoType());
        MpGroovyFunction f = new MpGroovyFunction(3, 3, "sum", "ctx, a, b", "type.getInteger(a) + b + ctx.getInteger('n')");

        // type.getInteger turns "3" into 3, and ctx.getInteger reads "1" as 1, so 3 + 9 + 1 = 13.
        assertEquals(13, invoker.invoke(f, new HyperonContext().set("n", "1"), new Object[]{"3", 9}));
    }

    @Test
    public void groovyBodyErrorFailsCompilationAndValidation() {
        GroovyFunctionInvoker invoker = new GroovyFunctionInvoker();
        MpGroovyFunction f = new MpGroovyFunction(4, 4, "broken", "", "def x = (1 +");

        // The body fails when it is compiled on invoke, and validate returns a non-empty list of
        // errors for the same text without running it.
        assertThrows(CompilationFailedException.class, () -> invoker.invoke(f));
        assertFalse(new CachedGroovyShell().validate("def x = (1 +").isEmpty());
    }
}
