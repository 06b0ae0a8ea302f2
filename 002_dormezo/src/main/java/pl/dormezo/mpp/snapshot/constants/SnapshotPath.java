/*
 * Most entries prefix HYPERON_DIR_MARKER, so PARAMS is "@params"; the marker must stay declared
 * first because later constants read it while being constructed.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.File;

/**
 * Possible snapshot path files/directories and prefixes
 */
public enum SnapshotPath {
    HYPERON_DIR_MARKER("@"),

    COMMON_CONFIG("config.json"),
    PROFILES(HYPERON_DIR_MARKER.getPath() + "profiles"),
    PARAMS(HYPERON_DIR_MARKER.getPath() + "params"),
    GLOBAL(HYPERON_DIR_MARKER.getPath() + "global"),
    REGIONS(HYPERON_DIR_MARKER.getPath() + "regions"),
    VERSIONS(HYPERON_DIR_MARKER.getPath() + "versions"),
    REGIONS_WITH_SEPARATOR(REGIONS.getPath() + File.separator),

    //Any of separator
    SEPARATOR("/"),
    DOT("."),

    DOMAIN_CONF(HYPERON_DIR_MARKER.getPath() + "conf"),
    DOMAIN_DEF(HYPERON_DIR_MARKER.getPath() + "def"),
    TAG_ACCESS(HYPERON_DIR_MARKER.getPath() + "access"),
    TAG_BASIC(HYPERON_DIR_MARKER.getPath() + "basic");

    private String path;

    SnapshotPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
