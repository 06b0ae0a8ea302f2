/*
 * Converts RegionVersionSchedule entities to DTOs and back. entityToDto pulls number, description
 * and id out of the linked RegionVersion through three helpers that return null on any missing
 * link. dtoToEntity does the reverse: it builds a new RegionVersion holding just those three
 * values and attaches it to a new schedule. The DTO's validTo and the entity's createdDate are
 * never set here.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionVersionScheduleMapperImpl implements RegionVersionScheduleMapper {

    @Override
    public RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity) {
        if (entity == null) {
            return null;
        } else {
            RegionVersionScheduleDto regionVersionScheduleDto = new RegionVersionScheduleDto();
            // All three version-derived fields come from the same link. When the schedule has no
            // regionVersion, number, description and regionVersionId are all null together.
            regionVersionScheduleDto.setNumber(entityRegionVersionNumber(entity));
            regionVersionScheduleDto.setDescription(entityRegionVersionDescription(entity));
            regionVersionScheduleDto.setRegionVersionId(entityRegionVersionId(entity));
            regionVersionScheduleDto.setId(entity.getId());
            // Only validFrom and editableTo are copied directly; validTo keeps the DTO's default.
            regionVersionScheduleDto.setValidFrom(entity.getValidFrom());
            regionVersionScheduleDto.setEditableTo(entity.getEditableTo());
            return regionVersionScheduleDto;
        }
    }

    @Override
    public RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto) {
        if (dto == null) {
            return null;
        } else {
            RegionVersionSchedule regionVersionSchedule = new RegionVersionSchedule();
            // The schedule always gets a RegionVersion object, even when all three flattened DTO
            // fields are null. That gives a version stub with a null id, not a null reference.
            regionVersionSchedule.setRegionVersion(regionVersionScheduleDtoToRegionVersion(dto));
            regionVersionSchedule.setId(dto.getId());
            regionVersionSchedule.setValidFrom(dto.getValidFrom());
            regionVersionSchedule.setEditableTo(dto.getEditableTo());
            return regionVersionSchedule;
        }
    }

    /**
     * Walks schedule.regionVersion.number, returning null at the first missing link.
     */
    private String entityRegionVersionNumber(RegionVersionSchedule regionVersionSchedule) {
        if (regionVersionSchedule == null) {
            return null;
        } else {
            RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
            if (regionVersion == null) {
                return null;
            } else {
                String number = regionVersion.getNumber();
                return number == null ? null : number;
            }
        }
    }

    /**
     * Same null-tolerant walk as above, ending at the version's description.
     */
    private String entityRegionVersionDescription(RegionVersionSchedule regionVersionSchedule) {
        if (regionVersionSchedule == null) {
            return null;
        } else {
            RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
            if (regionVersion == null) {
                return null;
            } else {
                String description = regionVersion.getDescription();
                return description == null ? null : description;
            }
        }
    }

    /**
     * Same null-tolerant walk, ending at the version's id.
     */
    private Integer entityRegionVersionId(RegionVersionSchedule regionVersionSchedule) {
        if (regionVersionSchedule == null) {
            return null;
        } else {
            RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
            if (regionVersion == null) {
                return null;
            } else {
                Integer id = regionVersion.getId();
                return id == null ? null : id;
            }
        }
    }

    /**
     * Rebuilds only id, description and number from the DTO. Other RegionVersion fields, such as
     * region, active or createdDate, keep their constructor defaults, so the result serves as a
     * reference, not a complete version.
     */
    protected RegionVersion regionVersionScheduleDtoToRegionVersion(RegionVersionScheduleDto regionVersionScheduleDto) {
        if (regionVersionScheduleDto == null) {
            return null;
        } else {
            RegionVersion regionVersion = new RegionVersion();
            regionVersion.setId(regionVersionScheduleDto.getRegionVersionId());
            regionVersion.setDescription(regionVersionScheduleDto.getDescription());
            regionVersion.setNumber(regionVersionScheduleDto.getNumber());
            return regionVersion;
        }
    }
}
