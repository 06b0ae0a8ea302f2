/*
 * Reads the directory layout of a domain snapshot. getNamesFromRegionVersionDirectory finds the
 * regions subdirectory and turns each directory three levels below it into an
 * ElementWithRegionVersion. The grandparent gives the region code and the parent gives the
 * version. getSubDirNames lists the sibling element directories, skipping the regions directory
 * and any directory holding the reference file. Directory checks and names go through the injected
 * SnapshotFileHelper.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.DomainSupportedFiles;

public class DomainDirectoryAnalyzer {
    public static final Logger logger = LoggerFactory.getLogger(DomainDirectoryAnalyzer.class);

    private final SnapshotFileHelper fileHelper;

    public DomainDirectoryAnalyzer(SnapshotFileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    /**
     * With no regions directory the result is empty.
     */
    public List<ElementWithRegionVersion> getNamesFromRegionVersionDirectory(Path dir) throws IOException {
        Optional<Path> regionDir = getRegionDir(dir);
        if (!regionDir.isPresent()) {
            return Collections.emptyList();
        }
        // Files.walk includes the start directory, so the three name checks drop depths 0, 1 and
        // 2, leaving only depth-3 entries. Example: regions/R1/V2/E yields element E, region code
        // R1, version V2.
        List<Path> walk = getChildrenUpToThirdLevel(regionDir.get());
        return walk.stream()
                .filter(this::isNotRegionDir)
                .filter(path -> isNotRegionDir(getVersion(path)))
                .filter(path -> isNotRegionDir(getRegionCodeDir(path)))
                .filter(fileHelper::isDirectory)
                .map(path -> {
                    String regionCode = fileHelper.getDirectoryName(getRegionCodeDir(path));
                    String version = fileHelper.getDirectoryName(getVersion(path));
                    String elementName = fileHelper.getDirectoryName(path);
                    return new ElementWithRegionVersion(elementName, regionCode, version);
                })
                .collect(Collectors.toList());
    }

    private Path getVersion(Path path) {
        return path.getParent();
    }

    private Path getRegionCodeDir(Path path) {
        return path.getParent().getParent();
    }

    /**
     * Only direct children are listed; try-with-resources closes the directory stream that
     * Files.list holds open.
     */
    public List<String> getSubDirNames(Path dir) throws IOException {
        try (var stream = Files.list(dir)) {
            return stream
                    .filter(fileHelper::isDirectory)
                    .filter(subDir -> !subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                    .filter(subDir -> !PathUtils.hasFile(subDir, DomainSupportedFiles.REFERENCE.getFileName()))
                    .map(fileHelper::getDirectoryName)
                    .collect(Collectors.toList());
        }
    }

    private boolean isNotRegionDir(Path pathToCheck) {
        return !fileHelper.getDirectoryName(pathToCheck).equals(SnapshotPath.REGIONS.getPath());
    }

    /**
     * Takes the first direct child directory that the regions path matches through Path.endsWith.
     */
    private Optional<Path> getRegionDir(Path dir) throws IOException {
        try (var stream = Files.list(dir)) {
            return stream
                    .filter(fileHelper::isDirectory)
                    .filter(subDir -> subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                    .findFirst();
        }
    }

    /**
     * Depth 3 stops the walk at element directories, so nothing deeper is visited.
     */
    private List<Path> getChildrenUpToThirdLevel(Path dir) throws IOException {
        try (var walk = Files.walk(dir, 3)) {
            return walk.collect(Collectors.toList());
        }
    }

}
