/*
 * Declares MapStruct mapping between RegionVersion and its DTO, both single and list-based. The
 * parent region is flattened into regionId and regionCode, and the reverse mapping rebuilds it
 * from those two values.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Mapper
public interface RegionVersionMapper {

    List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entity);

    @Mappings({
            @Mapping(source = "region.id", target = "regionId"),
            @Mapping(source = "region.code", target = "regionCode")
    })
    RegionVersionDto entityToDto(RegionVersion entity);

    /**
     * The reverse mapping inherits the flattening in reverse. The four listed entity properties
     * are never written, so entities built from DTOs lack version collections and the last-update
     * value.
     */
    @InheritInverseConfiguration
    @Mappings({
            @Mapping(target = "archive", ignore = true),
            @Mapping(target = "userVersions", ignore = true),
            @Mapping(target = "scheduledVersions", ignore = true),
            @Mapping(target = "lastUpdate", ignore = true)
    })
    RegionVersion dtoToEntity(RegionVersionDto dto);
}
