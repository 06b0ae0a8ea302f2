/*
 * Declares two-way MapStruct mapping between Region and RegionDto, with the linked profile carried
 * as a code string on the DTO side.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

@Mapper
public interface RegionMapper {
    @Mapping(source = "profile.code", target = "profileCode")
    RegionDto entityToDto(Region entity);

    @InheritInverseConfiguration
    @Mappings({
        // The reverse mapping checks profileCode for null before setting it. The archive and
        // regionVersions collections are never filled from a DTO.
        @Mapping(source = "profileCode", target = "profile.code", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS),
        @Mapping(target = "archive", ignore = true),
        @Mapping(target = "regionVersions", ignore = true)
    })
    Region dtoToEntity(RegionDto dto);
}
