package pl.dormezo.mpp.ui.extension.component.url;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Thrown by the url parser when the context value provider returns null for a placeholder key
 * found in the url.
 */
public class MissingContextValueException extends HyperonRuntimeException {

    public MissingContextValueException(String msg) {
        super(msg);
    }

    public MissingContextValueException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
