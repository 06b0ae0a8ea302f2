/*
 * Holds the JVM temporary directory, taken from the java.io.tmpdir system property once when the
 * class initialises.
 */
package pl.dormezo.mpp.snapshot;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class TmpDirResolver {

    public static final Path TMP_DIR = getTmpDir();

    private TmpDirResolver() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    private static Path getTmpDir() {
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }
}
