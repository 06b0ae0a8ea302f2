/*
 * Writes tag data beneath a root path and returns the directory it wrote.
 */
package pl.dormezo.mpp.snapshot.job.exp.tag;

import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotExportTagService {
    Path process(Path rootPath);
}
