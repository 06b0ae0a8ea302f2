/*
 * Checks a user function body for JavaScript compile problems by wrapping it in a temporary Rhino
 * function, compiling it, and letting a CompilationValidationErrorReporter write warnings and
 * errors into the caller's ValidationResult. validateAndDecorate first builds the wrapped source
 * with createFullBody, which also records the body's line count in the mutable bodyLines field.
 * compileAndApplyErrors must run after that, because it hands bodyLines to the reporter, which
 * caps reported lines to it. Stub definitions of the casting helpers are appended after the body
 * so that calls to them inside the body compile.
 */
package pl.dormezo.mpp.mp.service.function.rhino.validator;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.invoker.RhinoPreprocessor;
import pl.dormezo.mpp.mp.service.function.FunctionBodyValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;

/**
* Invokes Rhino parser, to determine to compilation issues.
* It should track error, injection inline expressions to get actual line number in user script code.
*/
public class RhinoCompilationValidator implements FunctionBodyValidator {
    
	private final Logger log = LoggerFactory.getLogger(getClass());
    private static final int INITIAL_EXTENT = 256;
    /**
     * Rhino treats -1 as interpreted mode, so compileFunction parses and compiles the source
     * without generating Java bytecode.
     */
    private static final int OPTIMIZATION_LEVEL = -1; // interpreted-mode
    private static final String TEMP_FUNCTION_NAME = "__compilation_verifier_function";
    private final String body;
    private final String args;
    /**
     * Stays 0 until createFullBody runs, and is recomputed on every validateAndDecorate call.
     */
    private int bodyLines = 0;
    
    /**
     * 
     * @param body body to be verified.
     * @param args arguments names comma separated.
     */
    public RhinoCompilationValidator(String body, String args) {
        this.body = body;
        this.args = args;
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        // Must come first: createFullBody sets bodyLines, which compileAndApplyErrors passes to
        // the reporter.
        String fullBody = createFullBody(args, body);
        compileAndApplyErrors(fullBody, resultToDecorate);
        return resultToDecorate;
    }
    
    /**
     * Compiles code and update result.
     */
    private void compileAndApplyErrors(String fullBody, ValidationResult resultToDecorate) {

		log.trace("validating rhino function: \n{}", fullBody);

		// Forces Rhino's strict-mode feature on so the compiler applies its stricter checks; every
		// other feature keeps the factory default.
		ContextFactory cf = new ContextFactory() {
			@Override
			protected boolean hasFeature(Context cx, int featureIndex) {
				if (featureIndex == Context.FEATURE_STRICT_MODE) {
					return true;
				}
				return super.hasFeature(cx, featureIndex);
			}
		};
    
        // enterContext binds a Context to the current thread, so it must be paired with the
        // Context.exit in the finally block.
        Context cx = cf.enterContext();
        cx.setOptimizationLevel(OPTIMIZATION_LEVEL);
        // The reporter receives the current bodyLines value, so createFullBody must already have
        // run.
        cx.setErrorReporter(new CompilationValidationErrorReporter(resultToDecorate, TEMP_FUNCTION_NAME, bodyLines));
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.compileFunction(scope, fullBody, "", 0, null);
        } catch (EvaluatorException e) {
            // The reporter has already recorded the issues as they were found, so the exception is
            // only logged and the decorated result is still returned.
            log.trace(e.getMessage());
        } finally {
            Context.exit();
        }
    }
    
    /**
     * Creates full function body.
     */
    private String createFullBody(String args, String rawBody)
    {
        // Line numbers and the compiled text both come from the preprocessed body, not the raw
        // one.
        String body = new RhinoPreprocessor(rawBody).preprocess().get();
        StringBuilder sb = new StringBuilder(body.length() + INITIAL_EXTENT);
        sb.append("function ").append(TEMP_FUNCTION_NAME);
        sb.append('(');
        // Null or blank args yield an empty parameter list.
        if (StringUtils.isNotBlank(args)) {
            sb.append(args);
        }
        sb.append(") {");
        sb.append('\n');
        sb.append(body);
        // For example "a\nb\nc" gives 3; split drops trailing empty strings, so trailing newlines
        // are not counted, and an empty body still gives 1.
        bodyLines = body.split("\n").length;
        sb.append('\n');
        appendStandardFunctions(sb);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Function used only to simple verification of compilation errors
     */
    void appendStandardFunctions(StringBuilder sb)
    {
        // casts()
        appendLine(sb, "//#std::begin");
        // Each call emits a forwarding stub, e.g. "function _integer(x){return
        // type.getInteger(x);}".
        appendStdFunction(sb, "_integer", "type.getInteger");
        appendStdFunction(sb, "_number", "type.getNumber");
        appendStdFunction(sb, "_decimal", "type.getDecimal");
        appendStdFunction(sb, "_date", "type.getDate");
        appendStdFunction(sb, "_boolean", "type.getBoolean");
        appendStdFunction(sb, "_string", "type.getString");
        
        // Short aliases forward to the stubs defined just above.
        appendStdFunction(sb, "_int", "_integer");
        appendStdFunction(sb, "_bool", "_boolean");
        appendStdFunction(sb, "_str", "_string");
    
        // Emits a two-argument stub that calls the one-argument form when y is undefined, e.g.
        // _num(x) becomes type.getNumber(x).
        appendStdFunction2arg(sb, "_num", "type.getNumber");
        appendStdFunction2arg(sb, "_dec", "type.getDecimal");
        appendLine(sb, "//#std::end");
    }

    void appendStdFunction(StringBuilder sb, String f1, String f2) {
        appendLine(sb, String.format("function %s(x){return %s(x);}", f1, f2));
    }
    
    void appendStdFunction2arg(StringBuilder sb, String f1, String f2) {
        appendLine(sb, String.format("function %s(x,y){return y===undefined ? %s(x) : %s(x,y);}", f1, f2, f2));
    }
    
    void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }

}
