/*
 * Unchecked lookup failure for parameters. Each constructor builds its message from the key that
 * was searched for: a numeric id, a code together with a session id, or a head-parameter code. For
 * example, code "X" gives "Head parameter with code = X not found in database".
 */
package pl.dormezo.mpp.mp.api.exception;

public class MpNoSuchParameterException extends MpException {

    public MpNoSuchParameterException(int pid) {
        super(String.format("Parameter with id = %1$s not found in database", pid));
    }

    public MpNoSuchParameterException(String code, int sid) {
        super(String.format("Parameter with code = %1$s add sessionId = %2$s not found in database", code, sid));
    }

    public MpNoSuchParameterException(String code) {
        super(String.format("Head parameter with code = %1$s not found in database", code));
    }
}
