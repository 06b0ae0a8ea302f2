/*
 * Converts a RegionVersion domain object into a VersionData through its Builder, reading region
 * id, region code and profile code from the version's linked region and that region's profile.
 */
package pl.dormezo.mpp.mp.manager.converter;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class VersionDataConverter extends AbstractModelConverter<RegionVersion, VersionData> {

    @Override
    public VersionData toDto(RegionVersion model) {
        return new VersionData.Builder().
                withId(model.getId()).
                withRegionId(model.getRegion().getId()).
                withRegionCode(model.getRegion().getCode(), model.getRegion().getProfile().getCode()).
                withNumber(model.getNumber()).
                withActive(model.isActive()).
                withDescription(model.getDescription()).
                build();
    }

}
