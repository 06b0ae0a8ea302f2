/*
 * Spring service behind role management. Roles are converted with SystemRoleConverter and rights
 * are attached by id. A code already owned by another role, and removal of a role that still has
 * users, are both rejected with exceptions. add and modify refresh users' last-update for the
 * role. createRolesIfNecessary reuses add for roles missing by code, and the import methods change
 * nothing when the data is already present.
 */
package pl.dormezo.mpp.mp.service.authorization;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.authorization.SystemRightJPADao;
import pl.dormezo.mpp.dao.authorization.SystemRoleManagementDao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.utils.Messages;

@Service
public class SystemRoleManagementServiceImpl implements SystemRoleManagementService {

	private static final Logger log = LoggerFactory.getLogger(SystemRoleManagementServiceImpl.class);

	@Autowired
	protected SystemRoleManagementDao dao;
	@Autowired
	private SystemRightJPADao rightDao;
	@Autowired
	private UserManagementDao userDao;

	@Override
	@Transactional(readOnly = true)
	public List<SystemRole> getRoles() {
		log.trace("fetching all roles");
		Collection<SystemRoleJPA> allUsers = dao.findAll();
		log.trace("fetched {} roles", allUsers.size());
		return allUsers.stream().map(SystemRoleConverter::toDto).collect(Collectors.toList());
	}

	@Override
	@Transactional(readOnly = true)
	public SystemRole getRoleByCode(String code) {
		return SystemRoleConverter.toDto(dao.findByCode(code));
	}

	@Override
	@Transactional
	public void add(SystemRole dto) {
		log.info("creating role: {}", dto.getCode());
		SystemRoleJPA newRole = SystemRoleConverter.toModel(dto);
		// Any create date sent in the DTO is replaced with the current time.
		newRole.setCreateDate(new Date());
		throwIfRoleExists(newRole.getCode(), newRole.getId());

        setRights(dto, newRole);

		dao.save(newRole);
		// The id is read from the entity after saving and copied, with the create date, back into
		// the caller's DTO.
		userDao.updateLastUpdateViaRoles(Collections.singletonList(newRole.getId()));
		dto.setId(newRole.getId());
		dto.setCreateDate(newRole.getCreateDate());
		log.debug("role {} created", dto.getCode());
	}

	@Override
	@Transactional
	public void modify(SystemRole dto) {
		log.info("modifying role: {}", dto.getCode());
		// The role is built from the DTO rather than loaded, so its rights are only those resolved
		// from the DTO's rights list.
		SystemRoleJPA role = SystemRoleConverter.toModel(dto);
		throwIfRoleExists(role.getCode(), role.getId());

        setRights(dto, role);

        dao.save(role);
		userDao.updateLastUpdateViaRoles(Collections.singletonList(role.getId()));
		log.debug("role {} modified", dto.getCode());
	}

    private void setRights(SystemRole dto, SystemRoleJPA role) {
        // An empty rights list skips the lookup; otherwise rights are fetched by the DTO's ids and
        // each one found is added.
        if (!dto.getRights().isEmpty()) {
            List<Integer> rightsIds = findRightsIds(dto);
            Iterable<SystemRightJPA> rightsJPA = rightDao.findAll(rightsIds);
            for (SystemRightJPA systemRightJPA : rightsJPA) {
                role.addRight(systemRightJPA);
            }
        }
    }

    private void throwIfRoleExists(String code, int newRoleId) {
		SystemRoleJPA roleFromBase = dao.findByCode(code);
		// The same code with the same id is the role being modified and passes. For example, code
		// ADMIN held by id 5 lets id 5 through but rejects id 7.
		if (roleFromBase != null && roleFromBase.getId() != newRoleId) {
			log.info("role {} exists. Aborting", code);
			throw new SystemRoleExistsException();
		}
	}

	@Override
	@Transactional
	public void remove(int id) {
		log.info("deleting role with id: {}", id);
		throwIfRoleIsUsed(id);
		dao.delete(Integer.valueOf(id));
		log.debug("role with id {} deleted", id);
	}

	private void throwIfRoleIsUsed(int id) {
		SystemRoleJPA roleFromBase = dao.findOne(id);
		// An unknown id raises nothing here; the delete that follows is still called.
		if (roleFromBase != null && !roleFromBase.getUsers().isEmpty()) {
			log.info("role {} is being used. Aborting", roleFromBase.getCode());
			throw new SystemRoleIsUsedException();
		}
	}

	@Override
	@Transactional
	public Set<SystemRole> createRolesIfNecessary(Set<SystemRole> requiredRoles) {
		Set<SystemRole> persistedRoles = Sets.newHashSet();
		for (SystemRole required : requiredRoles) {
			SystemRoleJPA persisted = dao.findByCode(required.getCode());
			if (persisted == null) {
				// add fills the DTO's id and create date before it goes into the hash set, so it
				// is stored in its final state.
				add(required);
				persistedRoles.add(required);
			}else{
				persistedRoles.add(SystemRoleConverter.toDto(persisted));
			}
		}

		return persistedRoles;
	}

	@Override
	public void importRole(SystemRole role) {
		SystemRoleJPA roleJpa = dao.findByCode(role.getCode());
		
		// An existing role with an equal description needs no save; a new role gets only code and
		// description.
		if(roleJpa != null && StringUtils.equals(role.getDescription(), roleJpa.getDescription()))
			return;
		
		if(roleJpa == null){
			roleJpa = new SystemRoleJPA();
			roleJpa.setCode(role.getCode());
		}
		roleJpa.setDescription(role.getDescription());
		dao.save(roleJpa);
	}
	
	@Override
	@Transactional
	public void importRoleRight(String roleCode, String rightCode) {
		SystemRoleJPA roleJpa = dao.findByCode(roleCode);
		if(roleJpa == null){
			throw new ImportException(Messages.message("roles.import.noRole", roleCode));
		}
		
		SystemRightJPA rightJpa = rightDao.getByCode(rightCode);
		if(rightJpa == null){
			throw new ImportException(Messages.message("roles.import.noRight", rightCode));
		}
		
		// Already linked rights are skipped, so repeating an import adds no duplicate.
		if(roleJpa.getRights().contains(rightJpa))
			return;
		
		roleJpa.addRight(rightJpa);
		dao.save(roleJpa);
	}
	
	private List<Integer> findRightsIds(SystemRole dto) {
		return dto.getRights().stream().map(SystemRightDto::getId).collect(Collectors.toList());
	}

}
