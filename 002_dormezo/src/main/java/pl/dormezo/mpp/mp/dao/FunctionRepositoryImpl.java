/*
 * JPA implementation of FunctionRepository backed by an injected EntityManager. Lookups and
 * inserts go straight to the EntityManager, and the other methods run JPQL queries. The two
 * timestamp queries carry a query timeout hint, and the two count queries return a single Long.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.TrackableImpl;

@Repository
public class FunctionRepositoryImpl implements FunctionRepository {

    /**
     * Milliseconds, passed as the standard JPA query timeout hint in getMaxLastUpdate.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;

    private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;

    private static final String GET_MAX_LAST_UPDATE_FROM_FUNCTION_QUERY = "select max(lastUpdate) from Function";

    /**
     * Reads only non-archived rows (archive = 0), and the order of the select clause fixes the
     * Object[] indexes read in getAllLastUpdates.
     */
    private static final String GET_ALL_LAST_UPDATES_QUERY = "select id, name, lastUpdate, workSessionId from Function where archive = 0";

    private static final String COUNT_QUERY = "select count(*) from Function";

    private static final String COUNT_ACTIVE_BY_CODE_QUERY = "select count(*) from Function where name=:code and archive=0";

    @PersistenceContext
    private EntityManager entityManger;

    @Override
    public Function findOne(int id) {
        // EntityManager.find returns null when no Function has this id.
        return entityManger.find(Function.class, id);
    }

    @Override
    public Date getMaxLastUpdate() {
        // A max over an empty table yields one null result, so this returns null rather than
        // throwing.
        return entityManger
                .createQuery(GET_MAX_LAST_UPDATE_FROM_FUNCTION_QUERY, java.util.Date.class)
                .setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
                .getSingleResult();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        List<Object[]> list = entityManger
                .createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class)
                .setHint("javax.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS)
                .getResultList();

        // Presized to the row count, with each row becoming one TrackableImpl in query order.
        List<Trackable> result = new ArrayList<>(list.size());
        for (Object[] row: list) {
            // Indexes follow the select clause: 0 id, 1 name (passed as the code), 2 lastUpdate, 3
            // workSessionId.
            int id = (int) row[0];
            String code = (String) row[1];
            Date lastUpdate = (Date) row[2];
            int sessionId = (int) row[3];

            result.add(new TrackableImpl(id, code, lastUpdate, sessionId));
        }

        return result;
    }

    @Override
    public void persist(Function f) {
        // Makes the new entity managed in the current persistence context; the insert itself is
        // issued at flush or commit.
        entityManger.persist(f);
    }

    @Override
    public long getCount() {
        return entityManger
                .createQuery(COUNT_QUERY, Long.class)
                .getSingleResult();
    }

    @Override
    public long countActiveByCode(String code) {
        // Counts non-archived functions whose name equals the code. For example, the result is 1
        // when one live function has that name, whatever archived rows share it.
        return entityManger
                .createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
                .setParameter("code", code)
                .getSingleResult();
    }
}
