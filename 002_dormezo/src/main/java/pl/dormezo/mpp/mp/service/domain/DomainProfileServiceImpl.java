/*
 * Manages domain profiles keyed by a string code, keeping each profile's access rights in step
 * through SystemRightService and persisting through DomainProfileDao. DTOs pass through a
 * converter before the private save decides from oldCode whether the call edits the description,
 * renames the profile or creates one. A rename depends on oldCode being non-null and differing
 * from the new code; a creation depends on oldCode being null. Deletion is refused with
 * DomainProfileIsUsedException while the stored profile still has active elements, types or
 * regions. A new or renamed code that already exists is refused with DomainProfileExistsException.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;

@Service
public class DomainProfileServiceImpl implements DomainProfileService {

    private static final Logger log = LoggerFactory.getLogger(DomainProfileServiceImpl.class);
    private final DomainProfileDao profileDao;
    private final SystemRightService rightService;
    /**
     * Created here rather than injected; it maps the incoming DomainProfileDto to the
     * DomainProfile entity for the private save.
     */
    private DomainProfileConverter profileConverter = new DomainProfileConverter();

    @Autowired
    public DomainProfileServiceImpl(DomainProfileDao profileDao, SystemRightService rightService) {
        this.profileDao = profileDao;
        this.rightService = rightService;
    }

    @Override
    @Transactional
    public List<DomainProfileDto> getAll() {
        log.debug("fetching all domain profiles");
        return profileDao.findAllOrderByCode();
    }


    @Override
    @Transactional
    public void deleteIfUnused(DomainProfileDto bean) {
        log.debug("entering delete DomainProfile: {}", bean);
        // Delegates to the code-based overload, which checks usage, deletes the profile and
        // removes its access rights.
        deleteIfUnused(bean.getCode());
        rightService.deleteProfileAccessRights(bean.getCode());
        log.debug("DomainProfile: {} deleted successfully", bean);
    }

    @Override
    @Transactional
    public void deleteIfUnused(String profileCode) {
        log.debug("entering delete DomainProfile with code: {}", profileCode);
        // Throws before any rights are touched if the profile is still in use; a code with no
        // stored profile passes the check and goes straight to the DAO delete.
        deleteProfileIfNotUsed(profileCode);
        rightService.deleteProfileAccessRights(profileCode);
        log.debug("DomainProfile with code: {} deleted successfully", profileCode);
    }

    @Override
    @Transactional
    public void save(DomainProfileDto bean, String oldCode) {
        log.debug("entering save DomainProfile: {} where previous code was: {}", bean, oldCode);
        save(profileConverter.toModel(bean), oldCode);
        log.debug("DomainProfile: {} where previous code was: {} saved successfully", bean, oldCode);
    }

    /**
     * Example: oldCode "A" with new code "A" only copies the description onto the stored profile.
     * oldCode "A" with new code "B" checks that B is free, moves rights from A to B, deletes A if
     * unused, adds rights for B if it has none, then saves. A null oldCode checks the code is
     * free, adds rights, then saves.
     */
    private void save(DomainProfile domainProfile, String oldCode) {
        throwIfDomainProfileIsNull(domainProfile, oldCode);

        if (codeExistAndNotChanged(domainProfile, oldCode)) {
            // Returns before profileDao.save, so only the description of the loaded entity
            // changes; StringUtils.equals also treats two null codes as equal.
            DomainProfile profile = profileDao.findOne(domainProfile.getCode());
            profile.setDescription(domainProfile.getDescription());
            return;
        }

        if (codeChanged(domainProfile, oldCode) || profileIsNew(oldCode)) {
            throwIfExists(domainProfile);
        }

        if (codeChanged(domainProfile, oldCode)) {
            // Rights are moved before the old profile is deleted; deleteProfileIfNotUsed throws if
            // the old profile is still in use, which stops the save before the new profile is
            // stored.
            rightService.changeProfileRights(oldCode, domainProfile.getCode());
            deleteProfileIfNotUsed(oldCode);
        }

        // A renamed profile only gets fresh rights when none are reported for its new code at this
        // point.
        if (profileIsNew(oldCode) || noAccessRights(domainProfile.getCode())) {
            rightService.addProfileRights(domainProfile.getCode());
        }

        profileDao.save(domainProfile);

    }


    private void throwIfDomainProfileIsNull(DomainProfile domainProfile, String oldCode) {
        if (domainProfile == null) {
            log.error("Save failed! DomainProfile is null , where previous code was: {}", oldCode);
            throw new IllegalArgumentException();
        }
    }

    private boolean codeExistAndNotChanged(DomainProfile profile, String oldCode) {
        return StringUtils.equals(profile.getCode(), oldCode);
    }

    private boolean noAccessRights(String code) {
        return !rightService.isRightsForProfile(code);
    }

    private boolean profileIsNew(String oldCode) {
        return oldCode == null;
    }

    private boolean codeChanged(DomainProfile newBean, String oldCode) {
        return oldCode != null && !oldCode.equals(newBean.getCode());
    }

    private void deleteProfileIfNotUsed(String code) {
        throwIfUsed(code);
        profileDao.delete(code);
    }


    private void throwIfUsed(String profileId) {
        // A missing profile counts as unused, so an unknown code does not throw here.
        DomainProfile fromBase = profileDao.findOne(profileId);
        if (fromBase == null) {
            return;
        }
        // In use means at least one of active elements, active types or active profile regions is
        // non-empty.
        if (fromBase.getDomainActiveElements().isEmpty() && fromBase.getActiveDomainTypes().isEmpty() && fromBase.getActiveProfileRegions().isEmpty()) {
            return;
        }
        log.debug("DomainProfile {} is used, aborting", profileId);
        throw new DomainProfileIsUsedException();
    }


    private void throwIfExists(DomainProfile domainProfile) {
        if (profileDao.exists(domainProfile.getCode())) {
            log.debug("DomainProfile {} exists, aborting", domainProfile);
            throw new DomainProfileExistsException();
        }
    }


    @Override
    @Transactional
    public DomainProfileDto findByCode(String profileCode) {
        // Uses a fresh converter instead of the field; whatever it returns for a null entity is
        // what exists tests against.
        return new DomainProfileConverter().toDto(profileDao.findOne(profileCode));
    }

    @Override
    public void save(DomainProfile profile) {
        profileDao.save(profile);
    }


    @Override
    @Transactional(readOnly = true)
    public boolean exists(String profileCode) {
        // Goes through the DTO conversion, so the result is true only when findByCode yields a
        // non-null DTO.
        return findByCode(profileCode) != null;
    }

}
