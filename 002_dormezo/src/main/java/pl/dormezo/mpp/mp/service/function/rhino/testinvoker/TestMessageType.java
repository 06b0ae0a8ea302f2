/*
 * Three message levels whose ordinal order is INFO, WARN, ERROR.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

public enum TestMessageType {
    INFO, WARN, ERROR;
}
