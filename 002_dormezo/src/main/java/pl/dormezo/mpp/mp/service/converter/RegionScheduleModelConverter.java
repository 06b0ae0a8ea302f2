/*
 * Builds a schedule DTO from a snapshot RegionScheduleModel by copying description, number,
 * editable-to, valid-from and valid-to one by one; only this direction is defined in this class.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;

public class RegionScheduleModelConverter extends AbstractModelConverter<RegionScheduleModel, RegionVersionScheduleDto> {

    @Override
    public RegionVersionScheduleDto toDto(final RegionScheduleModel model) {
        final RegionVersionScheduleDto scheduleDto = new RegionVersionScheduleDto();
        scheduleDto.setDescription(model.getDescription());
        scheduleDto.setNumber(model.getNumber());
        scheduleDto.setEditableTo(model.getEditableTo());
        scheduleDto.setValidFrom(model.getValidFrom());
        scheduleDto.setValidTo(model.getValidTo());
        return scheduleDto;
    }
}
