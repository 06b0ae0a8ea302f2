/*
 * Parameter data access: latest update time, tracking rows, full DTO loading, digest writes and
 * counts of live parameters by code.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;

public interface ParamDao {

    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    List<ParameterDto> getAll();

    boolean updateDigest(int id, long lastUpdate, String digest);

    Long countActiveWithCode(String code);

}
