/*
 * Declares the path tests, name extraction and file reading that snapshot code relies on, so it
 * can work through any implementation; FileSystemSnapshotHelper backs it with java.nio Files.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

public interface SnapshotFileHelper {
    boolean isFile(Path path, String fileExtension);

    boolean isFile(Path path, String prefix, String fileExtension);

    boolean isDirectory(Path path);

    boolean isDirectory(Path path, String name);

    String getDirectoryName(Path path);

    String getFileName(Path path, String fileExtension);

    String getParent(Path path);

    byte[] readAllBytes(Path path) throws IOException;

    BufferedReader newBufferedReader(Path path) throws IOException;

}
