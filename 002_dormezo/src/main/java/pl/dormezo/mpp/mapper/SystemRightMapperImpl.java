/*
 * Spring-managed converter between SystemRightJPA and SystemRightDto. The list form of toDto
 * delegates each element to the single form. The single form copies scalar fields and converts the
 * role set through the injected SystemRoleMapper. toEntity copies the scalars back, puts 0 in
 * place of a missing id and leaves roles unset, so role changes cannot travel from a DTO to an
 * entity through this class.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Component
public class SystemRightMapperImpl implements SystemRightMapper {

    /**
     * Injected by Spring. Role conversion in systemRoleJPASetToSystemRoleSet depends on it, so
     * instances must come from the container.
     */
    @Autowired
    private SystemRoleMapper systemRoleMapper;

    @Override
    public List<SystemRightDto> toDto(List<SystemRightJPA> model) {
        if (model == null) {
            return null;
        } else {
            // A null list gives null; otherwise the output keeps the input's size and order, with
            // null elements mapped to null.
            List<SystemRightDto> list = new ArrayList<>(model.size());
            for (SystemRightJPA systemRightJPA : model) {
                list.add(toDto(systemRightJPA));
            }
            return list;
        }
    }

    @Override
    public SystemRightDto toDto(SystemRightJPA model) {
        if (model == null) {
            return null;
        } else {
            SystemRightDto systemRightDto = new SystemRightDto();
            systemRightDto.setCode(model.getCode());
            systemRightDto.setId(model.getId());
            systemRightDto.setDescription(model.getDescription());
            systemRightDto.setCreateDate(model.getCreateDate());
            // A null role set on the entity stays null on the DTO rather than becoming empty.
            systemRightDto.setRoles(systemRoleJPASetToSystemRoleSet(model.getRoles()));
            return systemRightDto;
        }
    }

    @Override
    public SystemRightJPA toEntity(SystemRightDto dto) {
        if (dto == null) {
            return null;
        } else {
            SystemRightJPA systemRightJPA = new SystemRightJPA();
            // A DTO without an id yields an entity with id 0. For example, a new right submitted
            // with id null becomes id 0 on the entity.
            if (dto.getId() != null) {
                systemRightJPA.setId(dto.getId());
            } else {
                systemRightJPA.setId(0);
            }

            systemRightJPA.setCode(dto.getCode());
            systemRightJPA.setDescription(dto.getDescription());
            systemRightJPA.setCreateDate(dto.getCreateDate());
            return systemRightJPA;
        }
    }

    protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
        if (set == null) {
            return null;
        } else {
            // Sizes the HashSet so that, at its default load factor of 0.75, adding every role
            // causes no resize. For example, 30 roles give (int)(30 / 0.75) + 1 = 41. Five roles
            // give 7, which is raised to the minimum of 16.
            Set<SystemRole> set1 = new HashSet<>(Math.max((int) (set.size() / 0.75F) + 1, 16));
            for (SystemRoleJPA systemRoleJPA : set) {
                set1.add(systemRoleMapper.toDto(systemRoleJPA));
            }
            return set1;
        }
    }
}
