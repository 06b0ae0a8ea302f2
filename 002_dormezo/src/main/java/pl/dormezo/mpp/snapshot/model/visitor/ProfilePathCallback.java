package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Interface for creating file system paths.
 * <p>
 * Implementing subclasses can write extra information to the created paths. <br/>
 * <p>
 * Creations ordering: <br/>
 * onProfile -> onRegion -> onVersion
 */
public interface ProfilePathCallback {

    /**
     * Callback for given {@link ProfileModel}
     *
     * @param path         current file system location
     * @param profileModel profile
     */
    void onProfile(Path path, ProfileModel profileModel) throws IOException;

    /**
     * Callback for given {@link RegionModel}
     *
     * @param path         current file system location
     * @param profileModel profile
     * @param regionModel  region
     */
    void onRegion(Path path, ProfileModel profileModel, RegionModel regionModel) throws IOException;

    /**
     * Callback for given {@link RegionVersionModel}
     *
     * @param path               current file system location
     * @param profileModel       profile
     * @param regionModel        region
     * @param regionVersionModel region version
     */
    void onVersion(Path path, ProfileModel profileModel, RegionModel regionModel,
                   RegionVersionModel regionVersionModel) throws IOException;
}
