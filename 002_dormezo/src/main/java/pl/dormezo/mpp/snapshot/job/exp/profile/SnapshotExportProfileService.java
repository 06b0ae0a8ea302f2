/*
 * Contract for writing profile data under a root path, with a context flag set beforehand.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

public interface SnapshotExportProfileService {
    void withContext(boolean context);

    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
