package pl.dormezo.mpp.ui.extension.component.url;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Thrown by the url parser when a url ends inside an unclosed placeholder; the redirect wrapper
 * catches it as a malformed url.
 */
public class MalformedActionUrlException extends HyperonRuntimeException {

    public MalformedActionUrlException(String msg) {
        super(msg);
    }

    public MalformedActionUrlException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
