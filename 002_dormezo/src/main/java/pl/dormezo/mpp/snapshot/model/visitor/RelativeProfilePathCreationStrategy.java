/*
 * Builds nested directories where each level sits under its parent: profile under the root, region
 * under the profile's regions folder, and version directly under its region.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * {@link PathCreationStrategy} for relative file system path creation.
 *
 * <p>
 * Created paths are relative to the parent one.
 * </p>
 */
public class RelativeProfilePathCreationStrategy implements PathCreationStrategy {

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
        // Unlike the full layout, a version becomes a directory named by its display name, e.g.
        // <regionPath>/2, with no versions folder or .ver suffix.
        return Files.createDirectories(root.resolve(regionVersionModel.getDisplayName()));
    }
}
