/*
 * Runs a Groovy script body as a one-off test function and packs its return value, any root-cause
 * stack trace and the captured log output into a GroovyTestResult. init must be called before
 * invoke to supply the GroovyFunctionInvoker, which invoke uses without a null check. Each run
 * binds the work session to SessionManager before invocation and unbinds it in a finally block, so
 * it is released even when the script fails.
 */
package pl.dormezo.mpp.mp.service.function.groovy.testinvoker;

import com.google.common.base.Throwables;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionInvoker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
public class GroovyTestInvoker implements TestInvoker {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private GroovyFunctionInvoker invoker;

    @Autowired
    private WorkSessionService workSessionService;

    private static int nextTestId;

    @Override
    public GroovyTestResult invoke(String body) {
        // The script declares one parameter named log, which matches the one-element argument
        // array passed to the invoker.
        String args = "log";

        // Each test takes a new id from the static counter, for example 1 and then 2 for two runs.
        Function function = new MpGroovyFunction(0, getNextTestId(), "test", args, body);
        GroovyTestLogger logger = new GroovyTestLogger();
        GroovyTestResult result = new GroovyTestResult();
        try {
            log.debug("Executing groovy script: {} with args: {} for test", function.getName(), args);
            bindSession();

            Object ret = invoker.invoke(function, new Object[]{logger});
            result.setFunctionResult(ret);
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught here, and the result carries the stack trace of
            // its root cause rather than that of the outer wrapper.
            result.error(Throwables.getStackTraceAsString(ExceptionUtils.getRootCause(e)));
            log.error("Exception invoking groovy script test: {}", e);
        } finally {
            unbindSession();
        }

        // The output is read after the try block, so anything the script logged before it failed
        // is still returned.
        result.setOutput(logger.getOutput());

        return result;
    }

    @Override
    public void init(FunctionInvoker invoker) {
        this.invoker = (GroovyFunctionInvoker) invoker;
    }

    @Override
    public FunctionType getType() {
        return FunctionType.GROOVY;
    }

    private void bindSession() {
        // if has custom sessionService to bind session
        if (workSessionService != null) {
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);
        }
    }

    private void unbindSession() {
        SessionManager.unbind();
    }

    private synchronized int getNextTestId() {
        return ++nextTestId;
    }
}
