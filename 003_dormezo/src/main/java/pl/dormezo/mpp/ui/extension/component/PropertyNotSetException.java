/*
 * Exception built on HyperonRuntimeException; ExtensionButtonDetails throws it when an action
 * accessor is called before any action property was resolved.
 */
package pl.dormezo.mpp.ui.extension.component;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class PropertyNotSetException extends HyperonRuntimeException {
    public PropertyNotSetException(String msg) {
        super(msg);
    }

    public PropertyNotSetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
