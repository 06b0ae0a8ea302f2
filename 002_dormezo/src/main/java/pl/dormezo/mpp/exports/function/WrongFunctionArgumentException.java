/*
 * Checked exception for wrong function arguments. It can carry an ExportErrorDetails record
 * alongside or instead of a message.
 */
package pl.dormezo.mpp.exports.function;

public class WrongFunctionArgumentException extends Exception {

    private static final long serialVersionUID = 7907311497481198805L;

    private ExportErrorDetails error;

    public WrongFunctionArgumentException(String msg) {
        super(msg);
    }

    public WrongFunctionArgumentException(ExportErrorDetails error) {
        super();
        this.error = error;
    }

    public WrongFunctionArgumentException(String msg, ExportErrorDetails error) {
        super(msg);
        this.error = error;
    }

    public WrongFunctionArgumentException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Returns the attached error details. This is null when the exception was built with only a
     * message, or with a message and a cause.
     */
    public ExportErrorDetails getValue() {
        return error;
    }
}
