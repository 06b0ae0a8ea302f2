/*
 * Reads and writes snapshot models as UTF-8 TOML with the toml4j library. Writing first ensures
 * the target file exists, then serializes the model with a TomlWriter set to the JVM default time
 * zone and an optional table indent. Reading parses the whole file and maps it onto the requested
 * class.
 */
package pl.dormezo.mpp.snapshot.job;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import pl.dormezo.mpp.snapshot.PathUtils;

public class SnapshotTomlFileParser implements SnapshotFileParser {

    @Override
    public void write(Path path, Object model) throws IOException {
        // An indent of 0 means the writer's own default indentation is kept.
        write(path, model, 0);
    }

    @Override
    public void write(Path path, Object model, int indentTablesBy) throws IOException {
        Path filePathForWriter = createFilesIfDoesNotExistFor(path);

        try (BufferedWriter writer = Files.newBufferedWriter(filePathForWriter, StandardCharsets.UTF_8)) {
            TomlWriter toml = getTomlWriter(indentTablesBy);
            toml.write(model, writer);
        }
    }

    private TomlWriter getTomlWriter(int indentTablesBy) {
        // Date values are rendered in the JVM default time zone, so output depends on the host's
        // setting.
        TomlWriter.Builder builder = new TomlWriter.Builder().timeZone(TimeZone.getDefault());
        if (indentTablesBy != 0) {
            builder.indentTablesBy(indentTablesBy);
        }

        return builder.build();
    }

    private Path createFilesIfDoesNotExistFor(Path path) throws IOException {
        Path filePathForWriter = path;
        // Only when nothing exists at the path is the path returned by PathUtils.createFile used
        // for writing.
        if (!path.toFile().exists()) {
            filePathForWriter = PathUtils.createFile(path);
        }
        return filePathForWriter;
    }

    @Override
    public <T> T createModel(Path path, Class<T> clazz) throws IOException {
        // The parsed TOML keys are mapped onto the fields of clazz.
        return new Toml().read(Files.newBufferedReader(path, StandardCharsets.UTF_8)).to(clazz);
    }
}
