/*
 * Single-method contract that takes the import configuration and the result of a finished snapshot
 * import, and returns the parameters and functions that are candidates for removal.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

@FunctionalInterface
public interface CleaningDataProvider {

    List<Parameterisable> findElementsForRemoval(@NotNull ImportConfiguration configuration, @NotNull SnapshotImportResult snapshotImportResult);
}
