/*
 * Severity levels attached to each evaluation message, from DEBUG up to ERROR.
 */
package pl.dormezo.mpp.mp.sandbox.evaluation;

public enum EvaluationMessageType {
    DEBUG, INFO, WARN, ERROR
}
