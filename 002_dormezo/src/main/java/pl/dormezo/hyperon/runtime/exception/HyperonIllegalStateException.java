/*
 * Marks a broken internal state while remaining a HyperonRuntimeException, so handlers of the base
 * type catch it as well.
 */
package pl.dormezo.hyperon.runtime.exception;

/**
 * Thrown when the runtime meets a state that its invariants rule out.
 */
public class HyperonIllegalStateException extends HyperonRuntimeException {

    private static final long serialVersionUID = 1L;

    public HyperonIllegalStateException(String message) {
        super(message);
    }

    public HyperonIllegalStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
