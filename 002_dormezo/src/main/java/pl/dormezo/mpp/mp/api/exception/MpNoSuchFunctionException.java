/*
 * Unchecked lookup failure for functions. Each constructor builds its message from the key that
 * was searched for: a numeric id, a code together with a session id, or a head-function code. For
 * example, an id of 42 gives "Function with id = 42 not found in database".
 */
package pl.dormezo.mpp.mp.api.exception;

public class MpNoSuchFunctionException extends MpException {

    public MpNoSuchFunctionException(int fid) {
        super(String.format("Function with id = %1$s not found in database", fid));
    }

    public MpNoSuchFunctionException(String code, int sid) {
        super(String.format("Function with code = %1$s add sessionId = %2$s not found in database", code, sid));
    }

    public MpNoSuchFunctionException(String code) {
        super(String.format("Head function with code = %1$s not found in database", code));
    }
}
