/*
 * Two-valued outcome status: OK is declared first, ERROR second.
 */
package pl.dormezo.mpp.domain.region;

public enum TransferStatus {
  OK,
  ERROR
}
