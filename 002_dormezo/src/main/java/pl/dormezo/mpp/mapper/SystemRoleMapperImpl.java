/*
 * Spring component converting a SystemRoleJPA into the SystemRole DTO, one way only.
 * SystemRightMapperImpl calls it for each role of a right.
 */
package pl.dormezo.mpp.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Component
public class SystemRoleMapperImpl implements SystemRoleMapper {

    @Override
    public SystemRole toDto(SystemRoleJPA model) {
        if (model == null) {
            return null;
        } else {
            // Only id, code, description and createDate are copied; users and rights stay at the
            // DTO's defaults.
            SystemRole systemRole = new SystemRole();
            systemRole.setId(model.getId());
            systemRole.setCode(model.getCode());
            systemRole.setDescription(model.getDescription());
            systemRole.setCreateDate(model.getCreateDate());
            return systemRole;
        }
    }
}
