/*
 * Converts regions both ways by handing each call straight to the shared REGION_MAPPER from
 * MappersProvider, so every mapping rule lives in that mapper, not here.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

public class RegionConverter extends AbstractModelConverter<Region, RegionDto> {

    @Override
    public Region toModel(final RegionDto regionDto) {
        return MappersProvider.REGION_MAPPER.dtoToEntity(regionDto);
    }

    @Override
    public RegionDto toDto(final Region region) {
        return MappersProvider.REGION_MAPPER.entityToDto(region);
    }
}
