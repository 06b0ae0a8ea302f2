/*
 * Unchecked exception raised by MultiValue and ValueHolder when a cell or holder is read as a kind
 * it cannot give. The second constructor keeps the underlying cause.
 */
package org.tordetra.engine.core.output;

/**
 * Thrown when a value is read as a type it does not hold or convert to, e.g. an array cell read
 * as a single value, or a date read as a number.
 */
public class GettingWrongTypeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GettingWrongTypeException(String message) {
        super(message);
    }

    public GettingWrongTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
