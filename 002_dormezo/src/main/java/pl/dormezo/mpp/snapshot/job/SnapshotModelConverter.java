/*
 * Binds a SnapshotFileParser to one model class so callers read and write typed models without
 * passing the class each time. Every method delegates to the parser, and its IOExceptions pass
 * through unchanged.
 */
package pl.dormezo.mpp.snapshot.job;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

public class SnapshotModelConverter<T> {

    private final SnapshotFileParser parser;
    private final Class<T> clazz;

    public SnapshotModelConverter(SnapshotFileParser parser, Class<T> clazz) {
        this.parser = parser;
        this.clazz = clazz;
    }

    public void write(Path path, T model) throws IOException {
        parser.write(path, model);
    }

    public void write(Path path, T model, int indentTablesBy) throws IOException {
        parser.write(path, model, indentTablesBy);
    }

    public T createModel(Path path) throws IOException {
        return parser.createModel(path, clazz);
    }

    /**
     * The consumer receives the freshly read model to adjust in place, and that same instance is
     * returned; a read failure throws before the consumer runs.
     */
    public T createModel(Path path, Consumer<T> consumer) throws IOException {
        T model = createModel(path);
        consumer.accept(model);
        return model;
    }
}
