/*
 * Maps Region to RegionDto and back, following RegionMapper's declarations. Going out, the
 * entity's profile is flattened into profileCode through a null-tolerant helper. Coming in, a new
 * DomainProfile is built and only its code is set from the DTO. Archive and regionVersions stay
 * unset on entities produced here, so the caller must load or attach them separately.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

public class RegionMapperImpl implements RegionMapper {

    @Override
    public RegionDto entityToDto(Region region) {
        if (region == null) {
            return null;
        } else {
            RegionDto regionDto = new RegionDto();
            // profileCode is null when the region has no profile or the profile has no code.
            regionDto.setProfileCode(entityProfileCode(region));
            regionDto.setId(region.getId());
            regionDto.setCode(region.getCode());
            regionDto.setDescription(region.getDescription());
            regionDto.setCreatedDate(region.getCreatedDate());
            regionDto.setCreatedBy(region.getCreatedBy());
            return regionDto;
        }
    }

    @Override
    public Region dtoToEntity(RegionDto dto) {
        if (dto == null) {
            return null;
        } else {
            Region region = new Region();
            // The Region always receives a new DomainProfile whenever the DTO is non-null, even
            // when profileCode is null. It gets a profile object with an unset code, never a null
            // profile.
            region.setProfile(regionDtoToDomainProfile(dto));
            region.setId(dto.getId());
            region.setCode(dto.getCode());
            region.setDescription(dto.getDescription());
            region.setCreatedDate(dto.getCreatedDate());
            region.setCreatedBy(dto.getCreatedBy());
            return region;
        }
    }

    /**
     * Walks region.profile.code, returning null at the first missing link.
     */
    private String entityProfileCode(Region region) {
        if (region == null) {
            return null;
        } else {
            DomainProfile profile = region.getProfile();
            if (profile == null) {
                return null;
            } else {
                String code = profile.getCode();
                return code == null ? null : code;
            }
        }
    }

    /**
     * Builds a detached DomainProfile holding only the code. It is not looked up, so any other
     * profile fields keep their constructor defaults.
     */
    protected DomainProfile regionDtoToDomainProfile(RegionDto regionDto) {
        if (regionDto == null) {
            return null;
        } else {
            DomainProfile domainProfile = new DomainProfile();
            // The setter is skipped when the DTO carries no code, so the profile's own default
            // code survives.
            if (regionDto.getProfileCode() != null) {
                domainProfile.setCode(regionDto.getProfileCode());
            }

            return domainProfile;
        }
    }
}
