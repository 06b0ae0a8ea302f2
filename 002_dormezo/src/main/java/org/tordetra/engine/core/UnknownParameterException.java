/*
 * Unchecked exception whose message is built from the unknown name, e.g. "Unknown parameter:
 * rate".
 */
package org.tordetra.engine.core;

/**
 * Thrown when no parameter of the given name is defined.
 */
public class UnknownParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownParameterException(String parameterName) {
        super("Unknown parameter: " + parameterName);
    }
}
