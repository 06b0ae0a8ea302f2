/*
 * Root unchecked exception for these errors, built on Spring's NestedRuntimeException. One
 * constructor takes only a message; the other also keeps an underlying cause.
 */
package pl.dormezo.mpp.mp.api.exception;

import org.springframework.core.NestedRuntimeException;

public class MpException extends NestedRuntimeException {

    private static final long serialVersionUID = 8425515881783163016L;

    public MpException(String msg) {
        super(msg);
    }

    public MpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
