package pl.dormezo.mpp.snapshot.job.imp.parfun;

import com.google.common.collect.HashMultimap;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.functional.Doable;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.utils.files.FolderState;

/**
 * Class responsible for importing global functions and parameters from snapshot. Not thread safe.
 * Imports are only executed in {@link FolderWithFilesState#postVisit(Path)} method - files are
 * collected in the {@link FolderWithFilesState#visitFile(Path)} method and imported in later step.
 * Imports postponed according to {@link ParFunElementImporter#shouldPostponeImport} are executed after
 * the whole snapshot has been visited.
 *
 * @param <T> Type of import result
 */
public class ParFunImporter<T extends ImportResult> {
    private static final Logger LOG = LoggerFactory.getLogger(ParFunImporter.class);

    private ParFunElementImporter<T> importer;

    /**
     * Current profile code. Null for global functions/parameters.
     */
    private String profile;

    /**
     * Current region code. Only for region parameters.
     */
    private String region;

    /**
     * Current region version. Only for region parameters.
     */
    private String version;

    /**
     * Names of directories leading to this element. They are joined into the prefix of the element code.
     */
    private Deque<String> elementCodeSegments;

    private List<T> importResults;

    private Collection<ParFunImportDto> postponedImports;

    /**
     * Runs after the whole snapshot has been walked, so postponed imports see every element
     * imported during the walk. A null region info marks a global element, matching how
     * importElement records them.
     */
    private final FolderState rootDir = new FolderWithoutFilesState() {
        @Override
        protected FileVisitResult postVisit(Path path) {
            for (ParFunImportDto importData : postponedImports) {
                String code = importData.getCode();
                ParFunRegionInfoModel regionInfo = importData.getRegionInfo();
                Map<String, Path> filesByExtension = importData.getSameBaseNameByExtension();
                if (regionInfo == null) {
                    importResults.add(importer.importGlobalElement(code, filesByExtension));
                } else {
                    importResults.add(importer.importRegionParamElement(code, regionInfo, filesByExtension));
                }
            }
            return super.postVisit(path);
        }
    };

    /**
     * Creates importer for specified element.
     *
     * @param importer Importer of specific element
     */
    public ParFunImporter(ParFunElementImporter<T> importer) {
        this.importer = importer;
        // The state graph is wired once per instance. importElements only resets the per-walk
        // collections, so the same instance can walk several snapshots one after another.
        setupFileWalk();
    }

    /**
     * Imports files from snapshot based on provided {@link ParFunElementImporter}.
     *
     * @param rootPath Path to root snapshot directory
     * @throws IOException When walking the file tree fails
     */
    public void importElements(Path rootPath) throws IOException {
        // Fresh collections for every walk, so results and postponed imports of an earlier walk
        // are discarded rather than mixed in.
        this.postponedImports = new ArrayList<>();
        this.importResults = new ArrayList<>();
        this.elementCodeSegments = new ArrayDeque<>();
        ParFunFileVisitor visitor = new ParFunFileVisitor(rootDir, rootPath);
        Files.walkFileTree(rootPath, visitor);
    }

    /**
     * Setup subdirectories/files for tree walking.
     */
    @SuppressWarnings("Duplicates")
    private void setupFileWalk() {
        FolderState globalDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // Files under the global directory must be imported as global even if a profile
                // directory was visited before it. Region and version are left as they are because
                // they are read only when profile is non-null.
                profile = null;
                return super.preVisit(path);
            }
        };
        FolderState profilesDir = new FolderWithoutFilesState();
        FolderState currentProfileDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // The profile is updated only when the directory is entered. A skipped directory
                // leaves the previous value in place.
                return executeIfResultIsContinue(super.preVisit(path), () -> profile = PathUtils.getLastElement(path));
            }
        };
        FolderState regionsDir = new FolderWithoutFilesState();
        FolderState currentRegionDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> region = PathUtils.getLastElement(path));
            }
        };
        FolderState currentVersionDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> version = PathUtils.getLastElement(path));
            }
        };

        FolderState elementDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // A segment is pushed only for a directory that is entered. This keeps it paired
                // with the removal in postVisit.
                return executeIfResultIsContinue(super.preVisit(path), () -> elementCodeSegments.addLast(PathUtils.getLastElement(path)));
            }

            @Override
            protected FileVisitResult postVisit(Path path) {
                // The directory's files are imported before its own segment is removed, so their
                // codes still carry this directory's name.
                FileVisitResult result = super.postVisit(path);
                elementCodeSegments.removeLast();
                return result;
            }
        };
        // Any subdirectory of an element directory is again an element directory. Nesting depth is
        // unbounded, and each level adds one code segment.
        Function<Path, FolderState> returnElementDir = dir -> elementDir;
        // Below the root, only the global and profiles directory names are mapped to states.
        rootDir.setStateChangeFunction(FolderState.createAccept2NamesMapper(SnapshotPath.GLOBAL.getPath(), globalDir, SnapshotPath.PROFILES.getPath(), profilesDir));
        globalDir.setStateChangeFunction(returnElementDir);
        profilesDir.setStateChangeFunction(dir -> currentProfileDir);
        currentProfileDir.setStateChangeFunction(FolderState.createAccept1NameMapper(SnapshotPath.REGIONS.getPath(), regionsDir));
        regionsDir.setStateChangeFunction(dir -> currentRegionDir);
        currentRegionDir.setStateChangeFunction(dir -> currentVersionDir);
        // The version directory collects files itself. Files lying directly in it get codes
        // without a prefix.
        currentVersionDir.setStateChangeFunction(returnElementDir);
        elementDir.setStateChangeFunction(returnElementDir);

    }

    /**
     * When result is CONTINUE, executes lambda and return result.
     *
     * @param result The result
     * @param doable Lambda to execute if result is CONTINUE
     * @return The result
     */
    private FileVisitResult executeIfResultIsContinue(FileVisitResult result, Doable doable) {
        // Side effects such as setting profile, region or version, or pushing a segment, happen
        // only when the directory is actually visited.
        if (result == FileVisitResult.CONTINUE) {
            doable.execute();
        }
        return result;
    }

    /**
     * Returns import results of all imported elements.
     */
    public List<T> getImportResults() {
        // Null until importElements has been called. After that it holds the results of the latest
        // walk, postponed imports included.
        return importResults;
    }

    /**
     * Folder state when no files are expected - only directories.
     */
    private class FolderWithoutFilesState extends FolderState {
        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                // Called only for its possible exception. A Zip entry name that cannot be decoded
                // throws here, and the whole subtree is skipped.
                path.toString();
            } catch (Exception e) {
                LOG.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8 encoded. Skipping directory. See stack trace:", e);
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            LOG.warn("Folder '{}' should not contain any files. Skipping file '{}'", path.getParent(), path.getFileName());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Folder state when files are expected - they are collected and imported after the directory is visited.
     */
    private class FolderWithFilesState extends FolderState {
        /**
         * Stores files pending import, one list per directory being visited.
         */
        private Deque<List<Path>> files = new ArrayDeque<>();

        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                path.toString();
            } catch (Exception e) {
                LOG.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8 encoded. Skipping directory. See stack trace:", e);
                return FileVisitResult.SKIP_SUBTREE;
            }
            // The list is pushed only after the name check succeeds. A skipped directory therefore
            // leaves nothing on the stack for postVisit to pop.
            files.push(new ArrayList<>());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            List<Path> filesInDir = files.peek();
            // Empty only if a file is reported without a matching directory preVisit.
            if (filesInDir == null) {
                LOG.error("List of files for folder '{}' is missing from stack", path.getParent());
                throw new IllegalStateException("List of files for folder is missing from stack");
            }
            filesInDir.add(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            // HashMultimap has no defined key order, so elements of one directory may be imported
            // in any order.
            HashMultimap<String, Path> filesByName = HashMultimap.create();

            // Group paths by file name (without extension)
            files.pop().forEach(file -> {
                try {
                    String filename = file.toString();
                    String fileBaseName = FilenameUtils.getBaseName(filename);
                    filesByName.put(fileBaseName, file);
                } catch (IllegalArgumentException e) {
                    LOG.warn("Can't process name of file in Zip directory '{}'. Possible cause: file name is not UTF-8 encoded. Skipping file. See stack trace:", path, e);
                }
            });
            // Function/param code is prefixed with the names of parent element directories
            String codePrefix = elementCodeSegments.isEmpty() ? "" : String.join(".", elementCodeSegments) + ".";
            for (String baseName : filesByName.keySet()) {
                String code = codePrefix + baseName;
                // Group by extensions
                Map<String, Path> filesByExtension = filesByName.get(baseName).stream()
                        .collect(Collectors.toMap(f -> FilenameUtils.getExtension(f.toString()), Function.identity()));

                importElement(code, filesByExtension);
            }

            return FileVisitResult.CONTINUE;
        }

        /**
         * Imports a single function/parameter or postpones its import.
         *
         * @param code              The code of imported function/parameter
         * @param filesByExtension Files with this same base name divided by extension (key is the extension).
         */
        private void importElement(String code, Map<String, Path> filesByExtension) {
            // A null profile means the element is global. Otherwise it belongs to the current
            // profile, region and version.
            if (profile == null) {
                if (importer.shouldPostponeImport(code, filesByExtension)) {
                    postponedImports.add(new ParFunImportDto(code, filesByExtension));
                } else {
                    importResults.add(importer.importGlobalElement(code, filesByExtension));
                }
            } else {
                ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, region, version);
                if (importer.shouldPostponeImport(code, regionInfo, filesByExtension)) {
                    postponedImports.add(new ParFunImportDto(code, regionInfo, filesByExtension));
                } else {
                    importResults.add(importer.importRegionParamElement(code, regionInfo, filesByExtension));
                }
            }
        }
    }
}
