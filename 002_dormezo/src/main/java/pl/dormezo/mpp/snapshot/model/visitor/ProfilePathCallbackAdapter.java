/*
 * Gives every callback method an empty body, so a subclass overrides only the levels it cares
 * about. For example, the function and parameter callbacks override just onVersion and inherit
 * no-ops for profile and region.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Convenience {@link ProfilePathCallback} that by default has no implementation for callbacks.
 */
public class ProfilePathCallbackAdapter implements ProfilePathCallback {
    
    @Override
    public void onProfile(Path path, ProfileModel profileModel) throws IOException {

    }

    @Override
    public void onRegion(Path path, ProfileModel profileModel, RegionModel regionModel) throws IOException {

    }

    @Override
    public void onVersion(Path path, ProfileModel profileModel, RegionModel regionModel, RegionVersionModel regionVersionModel) throws IOException {

    }
}
