/*
 * Declares MapStruct mapping between RegionVersionSchedule and its DTO, copying the scheduled
 * version's number, description and id onto the DTO itself.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

@Mapper
public interface RegionVersionScheduleMapper {
    @Mappings({
            @Mapping(source = "regionVersion.number", target = "number"),
            @Mapping(source = "regionVersion.description", target = "description"),
            @Mapping(source = "regionVersion.id", target = "regionVersionId"),
            @Mapping(target = "validTo", ignore = true)
    })
    RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity);

    /**
     * The reverse mapping rebuilds the version from those flattened fields. createdDate is never
     * taken from a DTO, and validTo is never filled going out.
     */
    @InheritInverseConfiguration
    @Mapping(target = "createdDate", ignore = true)
    RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto);
}
