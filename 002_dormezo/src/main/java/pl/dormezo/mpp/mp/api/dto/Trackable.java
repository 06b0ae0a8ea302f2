package pl.dormezo.mpp.mp.api.dto;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Identity plus client update time and session number, used to tell which entities a session
 * changed; TrackableImpl rejects getRegionVersion.
 */
public interface Trackable {

    int getId();

    String getCode();

    /**
     *
     * @return the last time this element was updated on the client application.
     */
    Date getLastUpdate();

    /**
     * 
     * @return a number that identifies session. It should be a unique for every session. It can be used to identify entities modified in session.
     */
    int getSessionId();

    /**
     * Mam nadzieję, że ta metoda nie będzie używana. Zakładam, że system (rg, pr) zachowa spójność wersji regionu i wartości parametrów.
     */
    RegionVersionDto getRegionVersion();
}
