/*
 * Unchecked error whose message holds only a parameter code and a work session id, for example
 * "param code: X, work session: 3".
 */
package pl.dormezo.mpp.mp.api.exception;

public class MpNonUniqueParamException extends MpException {

    public MpNonUniqueParamException(String paramCode, int workSessionId) {
        super("param code: " + paramCode + ", work session: " + workSessionId);
    }
}
