/*
 * Unchecked exception for export failures, carrying a message and the underlying cause.
 */
package pl.dormezo.mpp.snapshot.job.exp;

public class ExportSnapshotException extends RuntimeException {
    public ExportSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
