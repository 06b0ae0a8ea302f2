/*
 * Static helpers that create directories and files below a base path, map dotted names to nested
 * paths, and trim a trailing separator from paths. They also check whether a path holds a given
 * name element or a directory holds a given file.
 */
package pl.dormezo.mpp.snapshot;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PathUtils {

    private static final String SEPARATOR = ".";
    private static Logger log = LoggerFactory.getLogger(PathUtils.class);

    private PathUtils() {
        // Throws even when the constructor is reached through reflection.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    public static Path createPath(Path path, String other) throws IOException {
        return createPath(path, Paths.get(other));
    }

    public static Path createPath(Path path, Path other) throws IOException {
        // Creates any missing parents and succeeds when the directory already exists.
        return Files.createDirectories(path.resolve(other));
    }

    public static Path createFile(Path path, String file) throws IOException {
        return createFile(path, Paths.get(file));
    }

    public static Path createFile(Path path, Path file) throws IOException {
        // The parent directories are created first. Files.createFile still throws
        // FileAlreadyExistsException when the file exists.
        Files.createDirectories(path);
        return Files.createFile(path.resolve(file));
    }

    public static Path createFile(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        return Files.createFile(path);
    }

    public static Path nameToPath(String name) {
        Preconditions.checkNotNull(name);
        // Every dot becomes a separator, so "a.b.c" gives a/b/c on Unix, and "file.txt" also
        // splits into file/txt.
        return Paths.get(name.replace(SEPARATOR, File.separator));
    }

    public static boolean containsPath(Path fullPath, Path toCheck) {
        // Compares whole name elements, so "b" matches in a/b/c but not in a/bb/c. The root
        // component is not among the iterated elements.
        for (Path it : fullPath) {
            if (it.equals(toCheck)) {
                return true;
            }
        }
        return false;
    }

    public static String normalizePath(String path) {
        // Removes one trailing slash only, so "a//" becomes "a/".
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        } else {
            return path;
        }
    }

    public static String removeLastSeparatorFrom(Path path) {
        String pathAsString = path.toString();
        // Checks both the platform separator and '/', so Windows-style and zip-style strings are
        // trimmed alike.
        if (pathAsString.endsWith(File.separator) || pathAsString.endsWith("/")) {
            return pathAsString.substring(0, pathAsString.length() - 1);
        }
        return pathAsString;
    }

    public static boolean hasFile(Path dirName, String fileName) {
        try (Stream<Path> list = Files.list(dirName)) {
            // Path.endsWith(String) compares whole name elements, so "x.txt" matches d/x.txt but
            // not d/ax.txt. The listing is not recursive.
            return list.anyMatch(f-> f.endsWith(fileName));
        } catch (IOException e) {
            // An I/O error, such as a missing directory, is logged and reported as false.
            log.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Never returns null. A null path, or a path with no file name such as a root, gives an empty
     * string.
     */
    @NotNull
    public static String getLastElement(Path path) {
        if (path == null) {
            return "";
        }
        Path lastSubPath = path.getFileName();
        if (lastSubPath == null) {
            return "";
        }
        return FilenameUtils.normalizeNoEndSeparator(lastSubPath.toString());
    }
}
