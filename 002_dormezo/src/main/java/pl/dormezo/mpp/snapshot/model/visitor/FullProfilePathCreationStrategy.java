/*
 * Lays out a full snapshot. Each profile gets a directory under the root, and each region a
 * directory under the profile's regions folder. Each version gets a file in the region's versions
 * folder rather than a directory.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * {@link PathCreationStrategy} for full profile model.
 */
public class FullProfilePathCreationStrategy implements PathCreationStrategy {

    private static final String VERSION_FILE_TEMPLATE = "%s.ver";

    @Override
    public Path pathFor(Path root, ProfileModel profileModel) throws IOException {
        return Files.createDirectories(root.resolve(profileModel.getDisplayName()));
    }

    @Override
    public Path pathFor(Path root, RegionModel regionModel) throws IOException {
        return Files.createDirectories(root.resolve(SnapshotPath.REGIONS.getPath())
                .resolve(regionModel.getDisplayName()));
    }

    @Override
    public Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException {
        // For version 3 the result is <regionPath>/<versions folder>/3.ver; the returned path is
        // that file, so version callbacks receive a file location, not a directory.
        Path versionFilePath = Paths.get(String.format(VERSION_FILE_TEMPLATE, regionVersionModel.getDisplayName()));
        Path versionPath = Files.createDirectories(root.resolve(SnapshotPath.VERSIONS.getPath()));
        return PathUtils.createFile(versionPath, versionFilePath);
    }
}
