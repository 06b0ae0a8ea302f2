package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

/**
 * Holds only static factory methods, so the constructor is private.
 */
public class RegionScheduleModelFactory {
    private RegionScheduleModelFactory() {
    }

    /**
     * Tworzy na podstawie DTO harmonogramu jego obiekt modelu.
     *
     * @param scheduleDto DTO harmonogramu regionu
     * @return Obiekt modelu harmonogramu regionu
     */
    public static RegionScheduleModel create(final RegionVersionScheduleDto scheduleDto) {
        // Copies the schedule fields one-to-one without checks. A null DTO throws
        // NullPointerException.
        final RegionScheduleModel result = new RegionScheduleModel();

        result.setNumber(scheduleDto.getNumber());
        result.setDescription(scheduleDto.getDescription());
        result.setValidFrom(scheduleDto.getValidFrom());
        result.setValidTo(scheduleDto.getValidTo());
        result.setEditableTo(scheduleDto.getEditableTo());

        return result;
    }
}
