/*
 * Runs a user-written Rhino script body once as a throwaway test function and returns its value,
 * log output and errors. invoke wraps the body in an MpRhinoFunction with one parameter named log,
 * passes it a fresh RhinoTestLogger, and binds the current work session around the call. The
 * session is unbound in finally. init must supply the invoker first. A RuntimeException becomes
 * error messages through handleException, which uses a PreparedRhinoScript of the body to clamp
 * line numbers.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import org.mozilla.javascript.RhinoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.function.FunctionInvoker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Module responsible for running test for rhino script input.
 *
 */
@Service
public class RhinoTestInvoker implements TestInvoker {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Set only by init, so before that call invoke reports a NullPointerException as its error.
     */
    private RhinoFunctionInvoker invoker;

    @Autowired
    private WorkSessionService workSessionService;

    @Override
    public RhinoTestResult invoke(String body) {
        log.debug("enter invoke, body = [\n{}\n]", body);
        String args = "log";
        // Each test gets a fresh negative id from getNextTestId.
        MpRhinoFunction f = new MpRhinoFunction(0, getNextTestId(), "test", args, body);
        RhinoTestLogger logger = new RhinoTestLogger();
        PreparedRhinoScript script = new PreparedRhinoScript(body);
        RhinoTestResult result = new RhinoTestResult();
        try {
            bindSession();
            Object ret = invoker.invoke(f, new Object[]{logger});
            result.setFunctionResult(ret);
            log.debug("function result: {}", ret);
        } catch (RuntimeException e) {
            handleException(e, result, script);
        } finally {
            unbindSession();
        }
        result.setOutput(logger.getOutput());
        return result;
    }

    private void bindSession() {
		// A session is bound only when the service was injected, but unbindSession runs either
		// way.
		if(workSessionService != null) {
			WorkSession session = workSessionService.getWorkSession(false);
			SessionManager.bind(session);
		}
	}

    private void unbindSession() {
    	SessionManager.unbind();
    }

    @Override
    public void init(FunctionInvoker invoker) {
        this.invoker = (RhinoFunctionInvoker) invoker;
    }

    @Override
    public FunctionType getType() {
        return FunctionType.RHINO;
    }

    private void handleException(Throwable e, RhinoTestResult result, PreparedRhinoScript script) {
        log.error("", e);

        boolean rhinoLogged = false;
        Throwable thrown = e;
        while (e != null) {

            if (e instanceof RhinoException) {
                RhinoException re = (RhinoException) e;

                int lineNumber = re.lineNumber();
                int colNumber = re.columnNumber();

                if (lineNumber > script.getLineCount()) {
                    lineNumber = script.getLineCount();
                    colNumber = 0;
                }

                String message = ClassUtils.getShortName(re.getClass()) + ": " + re.getMessage();
                // Strips fragments such as " (#12)" from the message.
                message = message.replaceAll(" \\(#\\d+\\)", "");
                message += " [line: " + lineNumber;
                if (colNumber > 0) {
                    message += ", column: " + colNumber;
                }
                message += "]";
                result.error(message);
                rhinoLogged = true;

            } else if (rhinoLogged) {

                String message = e.getMessage() != null ? e.getMessage() : "";
                result.error(e.getClass().getSimpleName() + ": " + message);

            }

            e = e.getCause();
        }

        // With no RhinoException in the chain, the thrown exception itself is reported.
        if (!rhinoLogged) {
            String message = thrown.getMessage() != null ? thrown.getMessage() : "";
            result.error(thrown.getClass().getSimpleName() + ": " + message);
        }

    }

    /**
     * Starts at 0 and counts down, so the first test id is -1, then -2.
     */
    private static int nextTestId;

    private synchronized int getNextTestId() {
        return --nextTestId;
    }

}
