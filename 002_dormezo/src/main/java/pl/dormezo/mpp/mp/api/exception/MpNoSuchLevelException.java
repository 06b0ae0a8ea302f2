/*
 * Unchecked error naming a parameter id and the level code it lacks.
 */
package pl.dormezo.mpp.mp.api.exception;

public class MpNoSuchLevelException extends MpException {

    public MpNoSuchLevelException(int pid, String levelCode) {
        super("Parameter with id=" + pid + " does not have level: " + levelCode);
    }
}
