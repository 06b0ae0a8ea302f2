/*
 * Supplies the profile models to export, filtered by the element configuration and optionally
 * carrying context definitions.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.util.Set;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.model.ProfileModel;

@FunctionalInterface
public interface SnapshotProfileModelService {
    Set<ProfileModel> getSnapshotProfileModel(boolean withContext, ElementConfiguration elementConfiguration);
}
