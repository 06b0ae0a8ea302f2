/*
 * Exception for pack import failures; both constructors pass the message, and optionally the
 * cause, unchanged to the MpException constructors.
 */
package pl.dormezo.mpp.superpack.imports.exceptions;

import pl.dormezo.mpp.mp.api.exception.MpException;

public class PackImportException extends MpException {

    private static final long serialVersionUID = 3448355656617990004L;

    public PackImportException(String msg) {
        super(msg);
    }

    public PackImportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
