/*
 * Status values for a single property, where MISSING is kept distinct from INVALID.
 */
package pl.dormezo.mpp.mp.sandbox.evaluation;

public enum PropertyEvaluationStatus {
    OK, INVALID, MISSING
}
