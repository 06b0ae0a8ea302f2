/*
 * Imports a single profile by code: it looks the profile up by upper-cased code and then either
 * updates the existing one or saves a new one through DomainProfileService. Each outcome is
 * reported as a ProfileImportResult rather than thrown: OK with CREATED or UPDATED, SKIP when
 * overwriting is disallowed, and ERROR when any exception occurs. The shorter overloads fill in a
 * null description and an override flag of true, then delegate to the four-argument method.
 */
package pl.dormezo.mpp.imports.profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class ProfileImportFacadeImpl implements ProfileImportFacade {

    private static Logger log = LoggerFactory.getLogger(ProfileImportFacade.class);

    private DomainProfileService profileService;

    public ProfileImportFacadeImpl(DomainProfileService profileService) {
        this.profileService = profileService;
    }

    /**
     * Overwriting defaults to true, so an existing profile with this code is updated.
     */
    public ProfileImportResult importProfile(String profileCode) {
        return this.importProfile(profileCode, true);
    }

    public ProfileImportResult importProfile(String profileCode, boolean overrideIfExists) {
        return this.importProfile(profileCode, null, overrideIfExists);
    }

    public ProfileImportResult importProfile(String profileCode, String description) {
        return this.importProfile(profileCode, description, true);
    }

    /**
     * Every other overload ends here; the existence check picks between the update path and the
     * create path.
     */
    public ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists) {
        log.debug("importing profile with code:{}", profileCode);

        try {
            DomainProfileDto currentProfile = this.getProfile(profileCode);
            if (currentProfile != null) {
                return this.updateProfile(currentProfile, profileCode, description, overrideIfExists);
            } else {
                return this.importNewProfile(profileCode, description);
            }
        } catch (Exception e) {
            log.error("", e);
            return new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    private DomainProfileDto getProfile(String profileCode) {
        // Upper-casing matches how createProfileDto stores codes, so "abc" finds a profile saved
        // as "ABC".
        return this.profileService.findByCode(profileCode.toUpperCase());
    }

    private ProfileImportResult updateProfile(DomainProfileDto currentProfile, String profileCode, String description, boolean overrideIfExists) {
        if (overrideIfExists) {
            log.debug("profile:{} already exists, updating instead", profileCode);
            // The description is replaced even when it is null, so importProfile("abc") on an
            // existing profile sets its description to null.
            this.updateProfile(currentProfile, description);
            log.debug("profile:{} updated", profileCode);
            return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.UPDATED, profileCode);
        } else {
            log.debug("profile:{} exists and updating is forbidden", profileCode);
            // Nothing is written; the SKIP result carries a localized message naming the code.
            return new ProfileImportResult(GeneralImportStatus.SKIP, profileCode, Messages.message("import.profile.exists", new Object[]{profileCode}));
        }
    }

    private void updateProfile(DomainProfileDto existingProfile, String description) {
        existingProfile.setDescription(description);
        // Passes the profile's own stored code as the old code, so the save targets the existing
        // record.
        this.saveProfile(existingProfile, existingProfile.getCode());
    }

    private ProfileImportResult importNewProfile(String profileCode, String description) {
        log.debug("importing profile:{}", profileCode);
        this.saveProfile(profileCode, description);
        log.debug("profile:{} imported", profileCode);
        return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.CREATED, profileCode);
    }

    private void saveProfile(String profileCode, String description) {
        // A new profile has no previous code, so null is passed as the old code.
        this.saveProfile(this.createProfileDto(profileCode, description), (String)null);
    }

    private void saveProfile(DomainProfileDto profile, String oldProfileCode) {
        this.profileService.save(profile, oldProfileCode);
    }

    private DomainProfileDto createProfileDto(String profileCode, String description) {
        DomainProfileDto bean = new DomainProfileDto();
        // Stored upper-cased, but the returned result still carries the code exactly as the caller
        // passed it.
        bean.setCode(profileCode.toUpperCase());
        bean.setDescription(description);
        return bean;
    }

}
