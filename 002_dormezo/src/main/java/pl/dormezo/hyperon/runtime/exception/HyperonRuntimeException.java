/*
 * Unchecked base exception of the runtime; its constructors pass a message, a cause or both to
 * RuntimeException, and HyperonIllegalStateException extends it.
 */
package pl.dormezo.hyperon.runtime.exception;

/**
 * Base unchecked exception of the runtime: configuration, lookup and assertion failures.
 */
public class HyperonRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HyperonRuntimeException(String message) {
        super(message);
    }

    public HyperonRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public HyperonRuntimeException(Throwable cause) {
        super(cause);
    }
}
