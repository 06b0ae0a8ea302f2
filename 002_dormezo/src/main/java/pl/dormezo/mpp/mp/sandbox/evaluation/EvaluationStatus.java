/*
 * Overall evaluation outcome; markMissing switches it to INVALID when any property is missing.
 */
package pl.dormezo.mpp.mp.sandbox.evaluation;

public enum EvaluationStatus {
    OK, INVALID
}
