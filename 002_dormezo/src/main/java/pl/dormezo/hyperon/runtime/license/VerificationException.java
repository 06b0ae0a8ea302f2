/*
 * The unchecked exception thrown when a licence signature is refused; it carries only a message.
 */
package pl.dormezo.hyperon.runtime.license;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * A licence whose signature is not accepted.
 */
public class VerificationException extends HyperonRuntimeException {

    private static final long serialVersionUID = 1L;

    public VerificationException(String message) {
        super(message);
    }
}
