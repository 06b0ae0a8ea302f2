/*
 * Converts RegionVersion entities to DTOs, singly or as lists, and DTOs back to entities. The list
 * method delegates each element to entityToDto. entityToDto reads the parent region's id and code
 * through two null-tolerant helpers. dtoToEntity rebuilds the parent as a bare Region holding only
 * that id and code. Archive, userVersions, scheduledVersions and lastUpdate are never set on
 * entities produced here.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public class RegionVersionMapperImpl implements RegionVersionMapper {

    @Override
    public List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entity) {
        if (entity == null) {
            return null;
        } else {
            // A null list gives null rather than an empty list. Otherwise the result has exactly
            // the input's size and order.
            List<RegionVersionDto> list = new ArrayList<>(entity.size());
            for (RegionVersion regionVersion : entity) {
                // A null element in the input becomes a null entry in the output, because
                // entityToDto returns null for it.
                list.add(this.entityToDto(regionVersion));
            }

            return list;
        }
    }

    @Override
    public RegionVersionDto entityToDto(RegionVersion entity) {
        if (entity == null) {
            return null;
        } else {
            RegionVersionDto regionVersionDto = new RegionVersionDto();
            // When the version has no region, both regionId and regionCode end up null. No
            // exception is raised.
            regionVersionDto.setRegionId(entityRegionId(entity));
            regionVersionDto.setRegionCode(entityRegionCode(entity));
            regionVersionDto.setId(entity.getId());
            regionVersionDto.setNumber(entity.getNumber());
            regionVersionDto.setDescription(entity.getDescription());
            regionVersionDto.setCreatedDate(entity.getCreatedDate());
            regionVersionDto.setCreatedBy(entity.getCreatedBy());
            // The active and editionDisable flags are copied through boolean accessors.
            regionVersionDto.setActive(entity.isActive());
            regionVersionDto.setEditionDisable(entity.isEditionDisable());
            return regionVersionDto;
        }
    }

    @Override
    public RegionVersion dtoToEntity(RegionVersionDto dto) {
        if (dto == null) {
            return null;
        } else {
            RegionVersion regionVersion = new RegionVersion();
            // A new Region is always attached, even when the DTO has neither regionId nor
            // regionCode. In that case the entity points at a Region whose id and code are both
            // null.
            regionVersion.setRegion(regionVersionDtoToRegion(dto));
            regionVersion.setId(dto.getId());
            regionVersion.setNumber(dto.getNumber());
            regionVersion.setDescription(dto.getDescription());
            regionVersion.setCreatedDate(dto.getCreatedDate());
            regionVersion.setCreatedBy(dto.getCreatedBy());
            regionVersion.setActive(dto.isActive());
            regionVersion.setEditionDisable(dto.isEditionDisable());
            return regionVersion;
        }
    }

    /**
     * Walks regionVersion.region.id, returning null at the first missing link.
     */
    private Integer entityRegionId(RegionVersion regionVersion) {
        if (regionVersion == null) {
            return null;
        } else {
            Region region = regionVersion.getRegion();
            if (region == null) {
                return null;
            } else {
                Integer id = region.getId();
                return id == null ? null : id;
            }
        }
    }

    /**
     * Walks regionVersion.region.code in the same null-tolerant way as entityRegionId.
     */
    private String entityRegionCode(RegionVersion regionVersion) {
        if (regionVersion == null) {
            return null;
        } else {
            Region region = regionVersion.getRegion();
            if (region == null) {
                return null;
            } else {
                String code = region.getCode();
                return code == null ? null : code;
            }
        }
    }

    /**
     * Creates a detached Region stub from the DTO's flattened fields. Only code and id are set,
     * and nothing is loaded. Any persistence step must treat it as a reference by id, not as a
     * full region.
     */
    protected Region regionVersionDtoToRegion(RegionVersionDto regionVersionDto) {
        if (regionVersionDto == null) {
            return null;
        } else {
            Region region = new Region();
            region.setCode(regionVersionDto.getRegionCode());
            region.setId(regionVersionDto.getRegionId());
            return region;
        }
    }
}
