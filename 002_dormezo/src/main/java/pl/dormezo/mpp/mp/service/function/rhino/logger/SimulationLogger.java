/*
 * Routes script log calls both to the inherited logger and, when an EvaluationResult is bound to
 * the calling thread, into that result as a formatted, timestamped entry. Callers bind a result
 * before an evaluation and unbind it afterwards. The binding lives in a ThreadLocal, so
 * evaluations on different threads each collect only their own messages. The four overridden level
 * methods all funnel into handle, which tags each message with its EvaluationMessageType.
 */
package pl.dormezo.mpp.mp.service.function.rhino.logger;

import org.slf4j.helpers.MessageFormatter;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.log.Logger;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationMessageType;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;

public class SimulationLogger extends Logger {

    /**
     * Per-thread slot for the result being filled. On a reused thread, a result that is never
     * unbound stays visible to later work on that thread.
     */
    private static ThreadLocal<EvaluationResult> current = new ThreadLocal<>();

    public static EvaluationResult current() {
        return current.get();
    }

    /**
     * Passing null clears the slot rather than storing null, so current() then returns null.
     */
    public static void bind(EvaluationResult result) {
        if (result != null) {
            current.set(result);
        } else {
            unbind();
        }
    }

    public static void unbind() {
        current.remove();
    }

    /**
     * Delegates to the superclass method of the same level, then appends the formatted message to
     * the bound result. Any enum value outside the four handled levels throws before anything is
     * recorded.
     */
    private void handle(EvaluationMessageType type, String text, Object... args) {
        // Time is captured before delegating, so the recorded time marks when the call was made.
        long time = System.currentTimeMillis();
        switch (type) {
            case DEBUG:
                super.debug(text, args);
                break;
            case INFO:
                super.info(text, args);
                break;
            case ERROR:
                super.error(text, args);
                break;
            case WARN:
                super.warn(text, args);
                break;
            default:
                throw new HyperonRuntimeException("Enum value not supported: " + type);
        }

        // MessageFormatter fills "{}" placeholders in order; for example "x={}, y={}" with args
        // [1, 2] yields "x=1, y=2".
        String msg = MessageFormatter.arrayFormat(text, args).getMessage();//for nice string
        EvaluationResult result = current();
        // With no result bound, the message reaches only the superclass logger.
        if (result != null) {
            result.addLog(type, msg, time);
        }
    }

    @Override
    public void debug(String text, Object... args) {
        handle(EvaluationMessageType.DEBUG, text, args);
    }

    @Override
    public void error(String text, Object... args) {
        handle(EvaluationMessageType.ERROR, text, args);
    }

    @Override
    public void info(String text, Object... args) {
        handle(EvaluationMessageType.INFO, text, args);
    }

    @Override
    public void warn(String text, Object... args) {
        handle(EvaluationMessageType.WARN, text, args);
    }

}
