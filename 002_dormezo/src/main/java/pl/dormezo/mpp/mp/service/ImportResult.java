/*
 * SKIP is returned before anything is written; IMPORTED is returned once the session change is
 * saved.
 */
package pl.dormezo.mpp.mp.service;

/**
 * Outcome of importing one parameter or function: saved as a change in the work session, or
 * skipped because it equals what is already visible under its code.
 */
public enum ImportResult {
    IMPORTED,
    SKIP
}
