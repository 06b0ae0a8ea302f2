/*
 * Converts region versions both ways by delegating to REGION_VERSION_MAPPER in MappersProvider;
 * toModel and toDto add no logic of their own, so field mapping changes belong in that mapper.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public class RegionVersionConverter extends AbstractModelConverter<RegionVersion, RegionVersionDto> {

    @Override
    public RegionVersion toModel(final RegionVersionDto regionVersionDto) {
        return MappersProvider.REGION_VERSION_MAPPER.dtoToEntity(regionVersionDto);
    }

    @Override
    public RegionVersionDto toDto(final RegionVersion regionVersion) {
        return MappersProvider.REGION_VERSION_MAPPER.entityToDto(regionVersion);
    }
}
