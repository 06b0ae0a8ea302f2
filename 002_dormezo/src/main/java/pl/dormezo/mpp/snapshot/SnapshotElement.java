/*
 * Kinds of snapshot content. Each kind's root directory is a marker prefix plus its own folder
 * name. CONTEXT has an empty path, and getImportRootElements leaves it out.
 */
package pl.dormezo.mpp.snapshot;

import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

public enum SnapshotElement {
    CONTEXT,
    //Hyperon
    DOMAIN(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "domains"),
    FUNCTION(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "functions"),
    PARAM(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "params"),
    PROFILE(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "profiles"),
    TAG(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "tags");

    private Path rootDirectory;

    SnapshotElement(String directory) {
        rootDirectory = Paths.get(directory);
    }

    SnapshotElement() {
        // Paths.get("") yields an empty relative path.
        rootDirectory = Paths.get("");
    }

    public Path getRootDirectory() {
        return rootDirectory;
    }

    /**
     * A new array on each call, so callers cannot change the shared order. The order sets the
     * order in which the import checks the zip.
     */
    public static SnapshotElement[] getImportRootElements() {
        return new SnapshotElement[]{
                DOMAIN, FUNCTION, PARAM, PROFILE, TAG
        };
    }
}
