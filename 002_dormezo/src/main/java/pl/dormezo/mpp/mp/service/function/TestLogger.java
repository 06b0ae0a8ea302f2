package pl.dormezo.mpp.mp.service.function;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.helpers.MessageFormatter;

/**
 * A function test logger.
 */
public abstract class TestLogger {

    /**
     * Every level appends to this one list without a level prefix, so the output does not record
     * severity.
     */
    private List<String> output = new ArrayList<>();

    /**
     * Logs an error.
     * @param text the error description
     */
    public void error(String text) {
        log(text);
    }

    /**
     * Logs a warning.
     * @param text the warning message
     */
    public void warn(String text) {
        log(text);
    }

    /**
     * Logs an info.
     * @param text the info message
     */
    public void info(String text) {
        log(text);
    }

    /**
     * Logs a debug message.
     * @param text the debug message
     */
    public void debug(String text) {
        log(text);
    }

    /**
     * Logs a trace message.
     * @param text the trace message
     */
    public void trace(String text) {
        log(text);
    }

    /**
     * Logs an info message composed by the given pattern and args.
     * @param text message pattern to use; placeholders are {}
     * @param args args to replace placeholders in the pattern
     */
    public void info(String text, Object... args) {
        // The single-argument overloads log text as given, so a "{}" there stays literal.
        log(format(text, args));
    }

    /**
     * Logs a debug  message composed by the given pattern and args.
     * @param text message pattern to use; placeholders are {}
     * @param args args to replace placeholders in the pattern
     */
    public void debug(String text, Object... args) {
        log(format(text, args));
    }

    /**
     * Logs an error  message composed by the given pattern and args.
     * @param text message pattern to use; placeholders are {}
     * @param args args to replace placeholders in the pattern
     */
    public void error(String text, Object... args) {
        log(format(text, args));
    }

    /**
     * Logs a warning  message composed by the given pattern and args.
     * @param text message pattern to use; placeholders are {}
     * @param args args to replace placeholders in the pattern
     */
    public void warn(String text, Object... args) {
        log(format(text, args));
    }

    /**
     * Whether info level is enabled; always true.
     */
    public boolean isInfo() {
        // The level checks always report enabled, so guarded logging calls are never skipped.
        return true;
    }

    /**
     * Whether debug level is enabled; always true.
     */
    public boolean isDebug() {
        return true;
    }

    /**
     * Whether warn level is enabled; always true.
     */
    public boolean isWarn() {
        return true;
    }

    /**
     * Whether error level is enabled; always true.
     */
    public boolean isError() {
        return true;
    }

    protected void log(String text) {
        output.add(text);
    }

    /**
     * Returns the live list, so changes made by the caller show up in later output.
     */
    public List<String> getOutput() {
        return output;
    }

    protected String format(String pattern, Object... args) {
        // Uses SLF4J-style substitution: info("a={} b={}", 1, 2) logs "a=1 b=2", and a placeholder
        // without an argument stays "{}".
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
