/*
 * Contract for starting a snapshot export or import. Each call takes the security context to use
 * and returns a future holding a result object.
 */
package pl.dormezo.mpp.snapshot;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.validation.constraints.NotNull;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

public interface SnapshotFacade {

    /**
     * The export result holds either a failure message or a success message with the zip path.
     */
    Future<SnapshotExportResult> exportSnapshot(@NotNull SnapshotConfiguration configuration,
                                                     @NotNull SecurityContext securityContext);

    /**
     * The import result collects per-job results, or an error message.
     */
    CompletableFuture<SnapshotImportResult> importSnapshot(@NotNull ImportConfiguration configuration,
                                                           @NotNull SecurityContext securityContext);
}
