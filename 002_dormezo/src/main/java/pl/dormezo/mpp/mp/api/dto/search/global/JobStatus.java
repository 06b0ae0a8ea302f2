/*
 * Lists the states a per-category search job can report.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

public enum  JobStatus {
    LOADING,
    CORRECT,
    WARNING,
    ERROR,
    BLANK
}
