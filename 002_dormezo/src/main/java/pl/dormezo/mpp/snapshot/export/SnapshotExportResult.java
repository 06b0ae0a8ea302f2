/*
 * Carries an export's status, message and zip path. It is built only through the two factories, so
 * a failure never has a path. Lombok generates the getters and toString.
 */
package pl.dormezo.mpp.snapshot.export;

import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a snapshot export: the message for the user, and the zip when the export succeeded.
 */
@Getter
@ToString
public final class SnapshotExportResult {

    public enum Status {
        SUCCESS, FAILURE
    }

    private final Status status;
    private final String message;
    private final Path snapshotZipPath;

    /**
     * Private so that status and path are always set together by the factories.
     */
    private SnapshotExportResult(Status status, String message, Path snapshotZipPath) {
        this.status = status;
        this.message = message;
        this.snapshotZipPath = snapshotZipPath;
    }

    public static SnapshotExportResult successfulExport(String message, Path snapshotZipPath) {
        return new SnapshotExportResult(Status.SUCCESS, message, snapshotZipPath);
    }

    public static SnapshotExportResult failedExport(String message) {
        // The path is always null here, so callers check isExportSuccessful before using it.
        return new SnapshotExportResult(Status.FAILURE, message, null);
    }

    public boolean isExportSuccessful() {
        return status == Status.SUCCESS;
    }
}
