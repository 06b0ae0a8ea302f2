package pl.dormezo.mpp.ui.mp.util;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Class that holds information about if specific {@link GetsExistingGroupElement} exists and if so in which region version is has been defined.
 */
public class ExistenceStatus {

    private final boolean exist;
    /**
     * Null until set after construction, and stays null when the element is missing or no region
     * version was found for it.
     */
    private RegionVersionDto regionVersion;

    public ExistenceStatus(boolean exist) {
        this.exist = exist;
    }

    public RegionVersionDto getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersionDto regionVersion) {
        this.regionVersion = regionVersion;
    }

    public boolean isExist() {
        return exist;
    }
}
