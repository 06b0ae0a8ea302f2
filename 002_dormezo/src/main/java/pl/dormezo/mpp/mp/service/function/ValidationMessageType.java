/*
 * Severity levels attached to function validation messages.
 */
package pl.dormezo.mpp.mp.service.function;

public enum ValidationMessageType {
    ERROR,
    WARN,
    INFO
}
