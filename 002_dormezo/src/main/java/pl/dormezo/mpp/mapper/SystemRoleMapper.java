/*
 * Declares Spring-managed MapStruct mapping from SystemRoleJPA to the SystemRole DTO. The users
 * and rights collections are deliberately left unset, so only the role's own scalar fields are
 * carried.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Mapper(componentModel = "spring")
public interface SystemRoleMapper {
    @Mappings({
        @Mapping(target = "users", ignore = true),
        @Mapping(target = "rights", ignore = true)
    })
    SystemRole toDto(SystemRoleJPA model);
}
