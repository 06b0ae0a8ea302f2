/*
 * Chosen per search; FULL spans both the CURRENT_VIEW and HISTORIC entry sets.
 */
package pl.dormezo.mpp.mp.search.global.util;

/**
 * Which parameter entries a global matrix search looks at: the entries visible in the current view
 * (user's versions and work session), the entries of historic (archived) parameters, or all.
 */
public enum ParameterMatrixSearchMode {
    CURRENT_VIEW,
    HISTORIC,
    FULL
}
