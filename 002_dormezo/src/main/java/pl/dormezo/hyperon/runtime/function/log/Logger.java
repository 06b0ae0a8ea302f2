/*
 * Forwards each level's text and arguments unchanged to one shared SLF4J logger named
 * "hyperon.function", so its output is configured under that name. As SLF4J does, a Throwable
 * given as the last argument is logged with its stack trace.
 */
package pl.dormezo.hyperon.runtime.function.log;

import org.slf4j.LoggerFactory;

/**
 * The logger that functions write to (the "log" object of Rhino and Groovy functions). Messages
 * use SLF4J "{}" placeholders and go to the SLF4J logger "hyperon.function".
 */
public class Logger {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("hyperon.function");

    public void debug(String text, Object... args) {
        LOG.debug(text, args);
    }

    public void info(String text, Object... args) {
        LOG.info(text, args);
    }

    public void warn(String text, Object... args) {
        LOG.warn(text, args);
    }

    public void error(String text, Object... args) {
        LOG.error(text, args);
    }
}
