/*
 * Function persistence: lookup by id, insert, counts, tracking rows, and the latest update time
 * across all functions.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.mp.api.dto.Trackable;

public interface FunctionRepository {

    Function findOne(int id);

    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    void persist(Function function);

    long getCount();

    long countActiveByCode(String code);

}
