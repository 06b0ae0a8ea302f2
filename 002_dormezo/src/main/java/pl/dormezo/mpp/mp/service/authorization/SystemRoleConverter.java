/*
 * Static mapping between the role entity and its SystemRole DTO. toDto copies the role fields and
 * builds fresh user and right DTOs from the entity's collections, while toModel copies only id,
 * code, description and create date, leaving rights for the caller to attach.
 */
package pl.dormezo.mpp.mp.service.authorization;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public class SystemRoleConverter {

	public static SystemRole toDto(SystemRoleJPA model) {
		// A missing role maps to null, so lookups by code can pass their result straight through.
		if (model == null) {
			return null;
		}
		SystemRole dto = new SystemRole();
		dto.setId(model.getId());
		dto.setCode(model.getCode());
		dto.setDescription(model.getDescription());
		dto.setCreateDate(model.getCreateDate());
		for (SystemUserJPA userJPA : model.getUsers()) {
			// User DTOs get only identity, name, date and status fields; their own roles are not
			// copied.
			SystemUser userDto = new SystemUser();
			userDto.setId(userJPA.getId());
			userDto.setLogin(userJPA.getLogin());
			userDto.setFirstName(userJPA.getFirstName());
			userDto.setLastName(userJPA.getLastName());
			userDto.setCreateDate(userJPA.getCreateDate());
			userDto.setStatus(userJPA.getStatus());
			dto.addUser(userDto);
		}

		for (SystemRightJPA rightJPA : model.getRights()) {
			SystemRightDto rightDto = new SystemRightDto();
			rightDto.setId(rightJPA.getId());
            rightDto.setCode(rightJPA.getCode());
			rightDto.setCreateDate(rightJPA.getCreateDate());
			rightDto.setDescription(rightJPA.getDescription());
			dto.addRight(rightDto);
		}
		return dto;
	}

	public static SystemRoleJPA toModel(SystemRole dto) {
		SystemRoleJPA model = new SystemRoleJPA();
		model.setId(dto.getId());
		model.setCode(dto.getCode());
		model.setDescription(dto.getDescription());
		model.setCreateDate(dto.getCreateDate());
		return model;
	}
}
