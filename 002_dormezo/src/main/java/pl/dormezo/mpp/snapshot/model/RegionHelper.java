/*
 * Wraps the region service lookups used by ParameterModelFactory, so a lookup that returns null
 * becomes a region or region-version not-found exception carrying the codes involved.
 */
package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

class RegionHelper {
    private RegionService regionService;

    RegionHelper(final RegionService regionService) {
        this.regionService = regionService;
    }

    RegionDto getRegionDto(final String regionCode, final String profileCode) {
        final RegionDto region = regionService.getByCode(regionCode, profileCode);
        if (region == null) {
            throw new RegionNotFoundException(regionCode, profileCode, "region:" + regionCode + " for profile:" + profileCode + " not found");
        }
        return region;
    }

    RegionVersionDto getRegionVersionDto(final String regionCode, final String profileCode, final String versionNumber,
                                         final int regionId) {
        // The version is looked up by region id, which callers take from the region returned by
        // getRegionDto. The codes serve only the exception: version 3 of region R1 in profile P1
        // yields "version:3 for region:R1 in profile:P1 not found".
        final RegionVersionDto version = regionService.findVersionBy(regionId, versionNumber);
        if (version == null) {
            throw new RegionVersionNotFoundException(regionCode, versionNumber, profileCode,
                "version:" + versionNumber + " for region:" + regionCode + " in profile:" + profileCode + " not found");
        }
        return version;
    }
}
