/*
 * Two possible outcomes of an export run: OK or ERROR.
 */
package pl.dormezo.mpp.exports;

public enum GeneralExportStatus {
    OK, ERROR
}
