/*
 * Puts an import failure into the application's MpException hierarchy, optionally passing on the
 * lower-level cause along with the message.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.mp.api.exception.MpException;

/**
 * Unchecked failure of an import: a file that cannot be read or parsed, a row that cannot be stored, a
 * reference to a missing role, right or sheet. The message is meant for the user.
 */
public class ImportException extends MpException {

    private static final long serialVersionUID = -2617064128950915224L;

    public ImportException(String msg) {
        super(msg);
    }

    public ImportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
