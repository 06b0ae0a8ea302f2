/*
 * Unchecked exception that carries only a message and extends MpException, so handlers for the
 * base type also catch it.
 */
package pl.dormezo.mpp.mp.api.exception;

public class MpChangedElementException extends MpException {

    private static final long serialVersionUID = -1106716114149519908L;

    public MpChangedElementException(String msg) {
        super(msg);
    }

}
