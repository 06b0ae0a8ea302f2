/*
 * A step that reads an open directory's entries and returns a T.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotProfileImportChainElement<T> {

    T execute(DirectoryStream<Path> directoryStream);
}
