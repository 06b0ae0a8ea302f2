/*
 * Functional interface that writes a configuration file for a snapshot configuration under a base
 * path and returns that file's path.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.nio.file.Path;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;

@FunctionalInterface
public interface SnapshotExportConfigurationCreator {
    Path createConfigurationFileFor(@NotNull Path basePath, @NotNull SnapshotConfiguration snapshotConfiguration);
}
