/*
 * Contract for writing a model object to a path and reading a path back into an instance of a
 * given class.
 */
package pl.dormezo.mpp.snapshot.job;

import java.io.IOException;
import java.nio.file.Path;

public interface SnapshotFileParser {
    void write(Path path, Object model) throws IOException;

    /**
     * Unless overridden, the indent is ignored and the two-argument write runs.
     */
    default void write(Path path, Object model, int indentTablesBy) throws IOException {
        write(path, model);
    }

    <T> T createModel(Path path, Class<T> clazz) throws IOException;
}
