/*
 * Declares profile import by code, with an optional description and a flag that chooses between
 * overwriting an existing profile and skipping it.
 */
package pl.dormezo.mpp.imports.profile;

public interface ProfileImportFacade {
    ProfileImportResult importProfile(String profileCode);

    ProfileImportResult importProfile(String profileCode, boolean overrideIfExists);

    ProfileImportResult importProfile(String profileCode, String description);

    ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists);
}
