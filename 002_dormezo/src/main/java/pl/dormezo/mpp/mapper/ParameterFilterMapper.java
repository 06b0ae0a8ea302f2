/*
 * Declares the MapStruct contract that turns a ParameterFilter entity into its DTO, flattening the
 * owning user into a login and an id.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

@Mapper
public interface ParameterFilterMapper {
    @Mappings({
            @Mapping(source = "owner.login", target = "owner"),
            @Mapping(source = "owner.id", target = "ownerId"),
            @Mapping(target = "description", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.SET_TO_DEFAULT),
            @Mapping(target = "source", ignore = true)
    })
    ParameterFilterDto entityToDto(ParameterFilter entity);
}
