package pl.dormezo.mpp.mp.manager.group;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * CodeGroup matches heads and removals by getElementId and builds guid keys from getElementSid.
 */
public interface GroupElement {

    /**
     * ID elementu
     */
    int getElementId();

    /**
     * Kod obiektu
     */
    String getElementCode();

    /**
     * ID wersji elementu
     */
    int getElementSid();

    /**
     * Czy jest korzeniem (wierzchołkiem) drzewa.
     */
    boolean isHead();

    /**
     * Identyfikator "drzewa"
     */
    RegionDto getRegion();

    /**
     * Wersja elementu
     */
    RegionVersionDto getRegionVersion();
}
