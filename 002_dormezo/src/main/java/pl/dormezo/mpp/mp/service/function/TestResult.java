/*
 * Collects the outcome of a function test run: typed messages, raw log lines, the function's
 * return value and a success flag that any error clears. toString renders all of it as a
 * plain-text report.
 */
package pl.dormezo.mpp.mp.service.function;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessage;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessageType;

public abstract class TestResult {

    private List<TestMessage> messages = new ArrayList<>();

    private List<String> output = new ArrayList<>();

    private Object functionResult;

    /**
     * Starts as success; only error and setFailed change it, and nothing sets it back to true.
     */
    private boolean success = true;

    public List<TestMessage> getMessages() {
        return messages;
    }

    public List<String> getOutput() {
        return output;
    }

    public void addLog(String line) {
        output.add(line);
    }

    public void addLog(String prefix, String line) {
        addLog(prefix + " " + line);
    }

    /**
     * Debug text is discarded; only info, warning and error create messages.
     */
    public void debug(String text) {
    }

    public void info(String text) {
        messages.add(new TestMessage(TestMessageType.INFO, text));
    }

    public void error(String text) {
        messages.add(new TestMessage(TestMessageType.ERROR, text));
        setFailed();
    }

    public void warning(String text) {
        messages.add(new TestMessage(TestMessageType.WARN, text));
    }

    public void setFailed() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);

        // Report layout: a status line, the function result, the log lines between === markers,
        // then one line per message.
        appendLine(sb, "TrialExecutionResult: [" + (success ? "success" : "failed") + "]");
        appendLine(sb, "function result: " + functionResult);
        appendLine(sb, "=== logs ===");
        for (String line : output) {
            appendLine(sb, line);
        }
        appendLine(sb, "============");

        if (!messages.isEmpty()) {
            for (TestMessage message : messages) {
                appendLine(sb, message.toString());
            }
        }

        return sb.toString();
    }

    private void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }

    /**
     * Replaces the list rather than copying it, so later addLog calls append to the list passed
     * in.
     */
    public void setOutput(List<String> output) {
        this.output = output;
    }

    public Object getFunctionResult() {
        return functionResult;
    }

    public void setFunctionResult(Object functionResult) {
        this.functionResult = functionResult;
    }
}
