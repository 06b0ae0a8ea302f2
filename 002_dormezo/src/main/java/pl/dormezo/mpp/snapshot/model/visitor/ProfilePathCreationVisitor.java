/*
 * Turns a walk over a profile tree into directories and files. Each visit asks the strategy for
 * the current node's path, then passes that path and the enclosing models to the callback. The
 * profile's and region's paths and models are kept in fields, so calls must arrive depth-first:
 * profile, then its regions, each followed by its versions.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * {@link ProfileVisitor} used for path creation in file system.
 * <p>
 * Path creation is done accordingly to given {@link PathCreationStrategy} and {@link ProfilePathCallback}.
 * <p>Paths are created for {@link ProfileModel},{@link RegionModel},{@link RegionVersionModel} <br />
 */
public class ProfilePathCreationVisitor implements ProfileVisitor {
    private final Path rootPath;

    private final PathCreationStrategy pathCreationStrategy;

    private final ProfilePathCallback profilePathCallback;

    /**
     * Set by visitProfile and used as the parent for every region until the next profile is
     * visited.
     */
    private Path profilePath;

    /**
     * Set by visitRegion; every following version resolves against it, so a version visited before
     * any region gets a null root.
     */
    private Path regionPath;

    private ProfileModel currentProfile;

    private RegionModel currentRegion;

    public ProfilePathCreationVisitor(Path rootPath, PathCreationStrategy pathCreationStrategy,
                                      ProfilePathCallback profilePathCallback) {
        Preconditions.checkNotNull(rootPath);
        Preconditions.checkNotNull(pathCreationStrategy);
        Preconditions.checkNotNull(profilePathCallback);

        this.rootPath = rootPath;
        this.pathCreationStrategy = pathCreationStrategy;
        this.profilePathCallback = profilePathCallback;
    }

    @Override
    public void visitProfile(ProfileModel profileModel) throws IOException {
        this.currentProfile = profileModel;
        profilePath = pathCreationStrategy.pathFor(rootPath, profileModel);
        profilePathCallback.onProfile(profilePath, profileModel);
    }

    @Override
    public void visitRegion(RegionModel regionModel) throws IOException {
        this.currentRegion = regionModel;
        regionPath = pathCreationStrategy.pathFor(profilePath, regionModel);
        profilePathCallback.onRegion(regionPath, currentProfile, regionModel);
    }

    @Override
    public void visitRegionVersion(RegionVersionModel regionVersionModel) throws IOException {
        // The version path is not stored, since nothing deeper is visited.
        Path versionPath = pathCreationStrategy.pathFor(regionPath, regionVersionModel);
        profilePathCallback.onVersion(versionPath, currentProfile, currentRegion, regionVersionModel);
    }

}
