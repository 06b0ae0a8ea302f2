/*
 * Exception built on HyperonRuntimeException that only passes a message, or a message with its
 * cause, to the parent constructors.
 */
package pl.dormezo.mpp.ui.extension.component;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class MissingExtensionComponentException extends HyperonRuntimeException{
    public MissingExtensionComponentException(String msg) {
        super(msg);
    }

    public MissingExtensionComponentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
