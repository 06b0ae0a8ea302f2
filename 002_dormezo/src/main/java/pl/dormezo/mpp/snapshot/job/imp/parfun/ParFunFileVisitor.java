/*
 * Adds logging to the base class's stateful folder walk. Unknown subfolders are logged with a
 * warning and otherwise left to the base class. Read failures are logged and rethrown, which ends
 * the walk with that exception. Paths in messages are shown relative to the root when they lie
 * under it.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;

import pl.dormezo.mpp.utils.files.AbstractStatefulFileVisitor;
import pl.dormezo.mpp.utils.files.FolderState;

/**
 * Walks the functions or parameters directory of a snapshot through the folder states of
 * {@link ParFunImporter}. Directories that fit no state are skipped, and a file or directory that
 * cannot be read fails the walk.
 */
public class ParFunFileVisitor extends AbstractStatefulFileVisitor {

    private final Path rootPath;

    public ParFunFileVisitor(FolderState rootState, Path rootPath) {
        super(rootState);
        this.rootPath = rootPath;
    }

    @Override
    protected void onUnknownSubFolderState(Path dir, FolderState parentState) {
        log.warn("Skipping directory '{}' of '{}': it is not part of the snapshot structure", relative(dir), rootPath);
    }

    @Override
    protected FileVisitResult onVisitFileFailure(Path file, IOException exc) throws IOException {
        log.error("Cannot read '{}' of '{}'", relative(file), rootPath, exc);
        // Rethrowing instead of returning a result stops the walk and passes the exception to
        // whoever started it.
        throw exc;
    }

    @Override
    protected FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) throws IOException {
        log.error("Cannot read directory '{}' of '{}'", relative(dir), rootPath, exc);
        throw exc;
    }

    private Path relative(Path path) {
        // Under the root the prefix is dropped, e.g. root /s/fun and file /s/fun/a/f.def log
        // a/f.def; other paths are logged whole.
        return path.startsWith(rootPath) ? rootPath.relativize(path) : path;
    }
}
