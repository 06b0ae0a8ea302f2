/*
 * Opens snapshot zips through the JDK zip file system provider and copies files or directory trees
 * into them. createOrUpdate opens the zip in create mode, copies, and closes it; closing is when
 * the provider writes the changes out. A directory is walked and recreated inside the zip, with
 * each relative path converted name by name because paths of the two file systems cannot be
 * combined directly.
 */
package pl.dormezo.mpp.snapshot;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Map;

/**
 * Snapshot zips, opened as zip file systems.
 */
public final class ZipUtils {

    private ZipUtils() {
        // Throws so that even reflective instantiation fails.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Opens the zip, creating an empty one when the file does not exist. The caller closes the file
     * system, which writes the zip.
     */
    public static FileSystem createZipFileSystem(Path zipPath) throws IOException {
        // The "create" flag makes the provider start a new archive when no file exists at the
        // path.
        return newFileSystem(zipPath, Collections.singletonMap("create", "true"));
    }

    /**
     * Opens an existing zip; its entries are read as paths from the root "/".
     */
    public static FileSystem getZipFileSystem(Path zipPath) throws IOException {
        // Without "create", opening a missing file fails in the provider.
        return newFileSystem(zipPath, Collections.emptyMap());
    }

    /**
     * Puts the file, or the directory with everything below it, at the root of the zip under its own
     * name (a/b/config.json becomes /config.json, a/b/@params becomes /@params/...). Entries already
     * in the zip are replaced.
     */
    public static void createOrUpdate(Path zipPath, Path pathToAdd) throws IOException {
        try (FileSystem zip = createZipFileSystem(zipPath)) {
            Path source = pathToAdd.toAbsolutePath();
            // The zip root plus the source's last name; e.g. /home/u/snap/@params becomes /@params
            // inside the zip.
            Path target = zip.getPath("/", source.getFileName().toString());
            if (Files.isDirectory(source)) {
                copyDirectory(source, target);
            } else {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void copyDirectory(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Runs before a directory's contents, so each parent exists in the zip before its
                // files are copied; createDirectories also accepts directories already present.
                Files.createDirectories(resolve(target, source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Replacing lets a repeated update overwrite entries already in the zip instead of
                // failing.
                Files.copy(file, resolve(target, source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Resolves a path of the default file system against a zip path name by name, since the two
     * file systems' paths do not mix.
     */
    private static Path resolve(Path target, Path relative) {
        Path result = target;
        // Iterating a Path yields its name elements; e.g. a/b yields "a" then "b", each resolved
        // as a string against the zip path.
        for (Path name : relative) {
            // Relativizing the root directory to itself gives an empty path whose one name is
            // empty; skipping it leaves the target unchanged.
            if (!name.toString().isEmpty()) {
                result = result.resolve(name.toString());
            }
        }
        return result;
    }

    private static FileSystem newFileSystem(Path zipPath, Map<String, ?> env) throws IOException {
        // The jar: scheme in front of the absolute file URI selects the JDK's zip file system
        // provider.
        URI uri = URI.create("jar:" + zipPath.toAbsolutePath().toUri());
        // Fails if a file system for the same URI is already open, so each opened zip must be
        // closed before it is opened again.
        return FileSystems.newFileSystem(uri, env);
    }
}
