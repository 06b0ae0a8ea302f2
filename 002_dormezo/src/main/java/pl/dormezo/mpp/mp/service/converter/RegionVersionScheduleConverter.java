/*
 * Converts region version schedules through REGION_VERSION_SCHEDULE_MAPPER and adds a list
 * conversion that rebuilds each schedule's end date from its neighbour.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionVersionScheduleConverter extends AbstractModelConverter<RegionVersionSchedule, RegionVersionScheduleDto> {

    @Override
    public RegionVersionSchedule toModel(final RegionVersionScheduleDto regionVersionScheduleDto) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.dtoToEntity(regionVersionScheduleDto);
    }

    @Override
    public RegionVersionScheduleDto toDto(final RegionVersionSchedule schedule) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.entityToDto(schedule);
    }


    /**
     * Each DTO's validTo is replaced by the validFrom of the schedule before it in the list, and
     * the first gets null; for schedules starting at t2 then t1, the t1 DTO ends at t2, so the
     * list must run from latest to earliest start. A null list gives an empty result.
     */
    public List<RegionVersionScheduleDto> toDtoWithDate(final List<RegionVersionSchedule> models) {
        List<RegionVersionScheduleDto> dtos = new ArrayList<>();

        Date previousDate = null;
        if(models != null) {
            for (RegionVersionSchedule schedule : models) {
                RegionVersionScheduleDto dto = toDto(schedule);
                dto.setValidTo(previousDate);

                dtos.add(dto);

                // A copy is kept so the next DTO does not share this Date object; a null validFrom
                // throws NullPointerException here.
                previousDate = new Date(dto.getValidFrom().getTime());
            }
        }

        return dtos;
    }
}
