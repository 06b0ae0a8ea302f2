/*
 * Declares Spring-managed MapStruct mapping between SystemRightJPA and SystemRightDto, delegating
 * role conversion to SystemRoleMapper.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValuePropertyMappingStrategy;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;

@Mapper(uses = SystemRoleMapper.class, componentModel = "spring")
public interface SystemRightMapper {

    List<SystemRightDto> toDto(List<SystemRightJPA> model);

    /**
     * The id is declared with SET_TO_DEFAULT. The inverse mapping ignores roles, so a DTO's roles
     * never reach the entity.
     */
    @Mapping(target = "id", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_DEFAULT)
    SystemRightDto toDto(SystemRightJPA model);

    @InheritInverseConfiguration
    @Mapping(target = "roles", ignore = true)
    SystemRightJPA toEntity(SystemRightDto dto);
}
