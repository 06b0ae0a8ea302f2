/*
 * Two-valued status: SYNC is declared first, DESYNC second.
 */
package pl.dormezo.mpp.domain.region;

public enum DeductionStatus {
  SYNC,
  DESYNC
}
