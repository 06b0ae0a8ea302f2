/*
 * Immutable holder for the id, code, last update time and session number that the Trackable
 * interface exposes; each getter returns the value passed to the constructor, and asking it for a
 * region version always fails.
 */
package pl.dormezo.mpp.mp.api.dto;

import java.util.Date;

import lombok.ToString;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@ToString
public class TrackableImpl implements Trackable {
    final private int id;
    final private String code;
    final private Date lastUpdate;
    final private int session;

    public TrackableImpl(int id, String code, Date lastUpdate, int session) {
        this.id = id;
        this.code = code;
        this.lastUpdate = lastUpdate;
        this.session = session;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public int getSessionId() {
        return session;
    }

    @Override
    public RegionVersionDto getRegionVersion() {
        // Any call throws, so callers must not rely on this implementation to supply a region
        // version.
        throw new HyperonRuntimeException("Assertion failed - unexpected usage");
    }
}
