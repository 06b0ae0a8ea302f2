/*
 * Spring service for access rights: it lists and saves them, checks code uniqueness, and creates,
 * renames or removes the paired read and write rights generated for each category code and each
 * profile code. Saving a right also moves it between roles, and each role touched that way has its
 * users' last-update refreshed through userDao. Generated and imported rights both pass through
 * addRightIfNotExists, which inserts by code and rewrites an existing right's description only
 * when importing.
 */
package pl.dormezo.mpp.mp.service.authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.authorization.SystemRightJPADao;
import pl.dormezo.mpp.dao.authorization.SystemRoleManagementDao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mapper.SystemRightMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Service
public class SystemRightServiceImpl implements SystemRightService {

    private static final Logger log = LoggerFactory.getLogger(SystemRightServiceImpl.class);

    private final SystemRightJPADao rightDao;
    private final SystemRoleManagementDao roleDao;
    private final UserManagementDao userDao;
    private final SystemRightMapper systemRightMapper;

    @Autowired
    public SystemRightServiceImpl(final SystemRightJPADao rightDao,
                                  final SystemRoleManagementDao roleDao,
                                  final UserManagementDao userDao,
                                  final SystemRightMapper systemRightMapper) {
        this.rightDao = rightDao;
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.systemRightMapper = systemRightMapper;
    }

    @Override
    @Transactional(readOnly = true)
    public List<SystemRightDto> getRights() {
        return systemRightMapper.toDto(rightDao.findAll());
    }

    @Override
    public void delete(Integer rightId) {
        rightDao.delete(rightId);
    }

    @Override
    @Transactional
    public void save(SystemRightDto dto, Set<SystemRole> primaryRole) {
        // save to DB
        log.info("saving right {}", dto);
        // The right is saved first so the returned entity is the one added to or removed from
        // roles below.
        SystemRightJPA savedRight = rightDao.save(systemRightMapper.toEntity(dto));

        // update roles the right was removed from and added to
        processDeletedRoles(dto, primaryRole, savedRight);

        processUpdatedRoles(dto, savedRight);
        log.trace("right {} saved successfully", dto);
    }

    /**
     * Adds the right to every role listed in the DTO, not only to newly chosen ones. For example,
     * DTO roles with ids 1 and 2 give findAll([1, 2]), two addRight calls, one save and a user
     * refresh for roles 1 and 2.
     */
    private void processUpdatedRoles(SystemRightDto dto, SystemRightJPA savedRight) {
        List<Integer> toUpdate = new ArrayList<>();
        for (SystemRole active : dto.getRoles()) {
            toUpdate.add(active.getId());
        }
        Iterable<SystemRoleJPA> rolesToUpdate = roleDao.findAll(toUpdate);
        for (SystemRoleJPA systemRoleJPA : rolesToUpdate) {
            systemRoleJPA.addRight(savedRight);
        }
        log.info("adding right {} to roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToUpdate));
        roleDao.save(rolesToUpdate);
        // findAll and save still run for an empty list; only the user refresh is skipped.
        if (!toUpdate.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toUpdate);
        }
    }

    /**
     * primaryRole holds the roles that had the right before editing; each one no longer in the
     * DTO's roles, as judged by SystemRole equality, loses it. With previous roles A(1) and B(2)
     * and DTO roles B, toDelete is [1].
     */
    private void processDeletedRoles(SystemRightDto dto, Set<SystemRole> primaryRole, SystemRightJPA savedRight) {
        List<Integer> toDelete = new ArrayList<>(); // to delete
        for (SystemRole previous : primaryRole) {
            if (!dto.getRoles().contains(previous))
                toDelete.add(previous.getId());
        }

        // execute rights update
        Iterable<SystemRoleJPA> rolesToDelete = roleDao.findAll(toDelete);
        for (SystemRoleJPA systemRoleJPA : rolesToDelete) {
            systemRoleJPA.getRights().remove(savedRight);
        }
        log.info("deleting right {} from roles {}", dto, SystemRoleJPA.getRolesCodes(rolesToDelete));
        roleDao.save(rolesToDelete);
        if (!toDelete.isEmpty()) {
            userDao.updateLastUpdateViaRoles(toDelete);
        }
    }

    @Override
    public boolean isCodeUsed(String code, Integer idToSkip) {
        // A null id means a new right, so any match counts; otherwise the right being edited is
        // excluded, so keeping its own code is not a clash.
        if (idToSkip == null) {
            return rightDao.countByCode(code) > 0;
        } else {
            return rightDao.countByCodeWithoutOne(code, idToSkip) > 0;
        }
    }

    @Override
    public Set<String> findAllControllingAccess(boolean write) {
        // Builds the prefix pattern PAR_W% for write or PAR_R% for read and scopes it to the
        // logged-in user's name.
        return rightDao.findAllControllingAccess("PAR_" + (write ? "W" : "R") + "%", LoginHelper.getCurrentUserName());
    }

    @Override
    @Transactional
    public void addCategoryAccessRights(String categoryName) {
        // With updateDescription false an existing right is left as is, so repeating the call for
        // the same category adds nothing.
        addRightIfNotExists(new SystemRightDto(SystemRights.PAR_R_CAT_ + categoryName), false);
        addRightIfNotExists(new SystemRightDto(SystemRights.PAR_W_CAT_ + categoryName), false);
    }

    @Override
    @Transactional
    public void changeCategoryAccessRights(String previousCode, String categoryName) {
        // Only codes change here; both renames run in this method's transaction.
        rightDao.updateCode(SystemRights.PAR_R_CAT_ + previousCode, SystemRights.PAR_R_CAT_ + categoryName);
        rightDao.updateCode(SystemRights.PAR_W_CAT_ + previousCode, SystemRights.PAR_W_CAT_ + categoryName);
    }

    @Override
    @Transactional
    public void deleteCategoryAccessRights(String previousCode) {
    	deleteRightsForElement(SystemRights.PAR_R_CAT_ + previousCode, SystemRights.PAR_W_CAT_ + previousCode);
    }

    /**
     * Returns early when neither right exists. The found rights are deleted, then dropped from
     * every role's rights collection without an explicit role save; both callers run this inside a
     * transaction.
     */
    private void deleteRightsForElement(String previousCodeR, String previousCodeW) {
        SystemRightJPA rightR = rightDao.getByCode(previousCodeR);
        SystemRightJPA rightW = rightDao.getByCode(previousCodeW);
        if (rightR == null && rightW == null) {
            return;
        }
        if (rightR != null) {
            rightDao.delete(rightR);
        }
        if (rightW != null) {
            rightDao.delete(rightW);
        }
        // detach deleted rights from all roles
        for (SystemRoleJPA role : roleDao.findAll()) {
        	if (rightR != null) {
				role.getRights().remove(rightR);
        	}
        	if (rightW != null) {
				role.getRights().remove(rightW);
        	}
        }
    }

    @Override
    public void importRight(SystemRightDto right) {
        // Passing true lets an import overwrite the description of a right whose code already
        // exists.
        addRightIfNotExists(right, true);
    }

	@Override
	public void changeProfileRights(String previousCode, String code) {
		rightDao.updateCode("PROD_R_" + previousCode, "PROD_R_" + code);
		rightDao.updateCode("PROD_W_" + previousCode, "PROD_W_" + code);
	}

	@Override
	public void addProfileRights(String code) {
		String rightCode = "PROD_R_" + code;
		addRightIfNotExists(new SystemRightDto(rightCode), false);
		rightCode = "PROD_W_" + code;
		addRightIfNotExists(new SystemRightDto(rightCode), false);
	}

	/**
	 * Looks the right up by code. For example, importing code X with description D inserts it when
	 * absent, updates it when stored as E, and does nothing when it is already D.
	 */
	private void addRightIfNotExists(SystemRightDto right, boolean updateDescription) {
		String code = right.getCode();
		String description = right.getDescription();
		SystemRightJPA rightJpa = rightDao.getByCode(code);
		if (rightJpa == null) {
			rightDao.save(createRight(code, description));
		} else if (updateDescription && isDifferentDescription(description, rightJpa.getDescription())) {
			rightJpa.setDescription(description);
			rightDao.save(rightJpa);
		}
	}

	private SystemRightJPA createRight(String code, String description) {
		SystemRightJPA systemRight = new SystemRightJPA();
		systemRight.setCode(code);
		systemRight.setDescription(description);
		return systemRight;
	}

	private boolean isDifferentDescription(String description, String jpaDescription) {
		// StringUtils.equals is null-tolerant: two nulls count as equal, and one null as
		// different.
		return !StringUtils.equals(description, jpaDescription);
	}

	@Override
	@Transactional
    public void deleteProfileAccessRights(String code) {
    	deleteRightsForElement("PROD_R_" + code, "PROD_W_" + code);
	}

	@Override
	public boolean isRightsForProfile(String code) {
		List<String> codes = new ArrayList<>();
		codes.add("PROD_R_" + code);
		codes.add("PROD_W_" + code);
		// True only when both the PROD_R_ and PROD_W_ rights for the code exist; with just one of
		// them the count is 1 and the result is false.
		return rightDao.countByCodes(codes) == 2;
	}

}
