/*
 * Exception for pack validation failures; both constructors hand the message, and optionally the
 * underlying cause, unchanged to MpException.
 */
package pl.dormezo.mpp.superpack.imports.exceptions;

import pl.dormezo.mpp.mp.api.exception.MpException;

public class PackValidationException extends MpException {

    private static final long serialVersionUID = 879193194089031888L;

    public PackValidationException(String msg) {
        super(msg);
    }

    public PackValidationException(String msg, Throwable cause) {
        super(msg, cause);
    }


}
