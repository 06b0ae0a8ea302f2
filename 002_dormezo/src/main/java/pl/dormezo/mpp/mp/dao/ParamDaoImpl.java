/*
 * Implements ParamDao with JPA queries for timestamps, digests and counts, and hands full
 * parameter loading to LoaderJdbcDao. The two timestamp queries carry JPA timeout hints. getAll is
 * annotated as a read-only transaction, and updateDigest as a read-write one.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.TrackableImpl;

@Repository
public class ParamDaoImpl implements ParamDao {

    /**
     * Milliseconds, passed through the standard javax.persistence.query.timeout hint.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;
    private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;

    private static final String MAX_UPDATE_QUERY = "select max(lastUpdate) from Parameter";
    /**
     * Non-archived parameters only, and the order of the select clause sets the Object[] indexes
     * used in getAllLastUpdates.
     */
    private static final String GET_ALL_LAST_UPDATES_QUERY = "select id, name, lastUpdate, workSessionId from Parameter where archive = 0";
    private static final String COUNT_ACTIVE_BY_CODE_QUERY = "select count(p) from Parameter p where p.name=:code  and p.archive = 0";
    /**
     * Matches on both id and lastUpdate, so the digest is written only if the row still has the
     * timestamp the caller passes in.
     */
    private static final String UPDATE_DIGEST_QUERY = "update Parameter set digest = :digest where id = :id and lastUpdate = :lastUpdate";

    @PersistenceContext
    private EntityManager entityManger;

    @Autowired
    private LoaderJdbcDao loaderJdbcDao;

    @Override
    public Date getMaxLastUpdate() {
        // Returns null on an empty table, because max has no rows to aggregate.
        return entityManger.createQuery(MAX_UPDATE_QUERY, java.util.Date.class)
                .setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
                .getSingleResult();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        List<Object[]> list = entityManger
                .createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class)
                .setHint("javax.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS)
                .getResultList();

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
    @Transactional(readOnly = true)
    public List<ParameterDto> getAll() {
        // Hands the whole load to LoaderJdbcDao, which reruns all of its lookup and main queries
        // on every call.
        return loaderJdbcDao.getAllParameters();
    }

    @Override
    @Transactional
    public boolean updateDigest(int pid, long lastUpdate, String digest) {
        // The lastUpdate argument is milliseconds, wrapped in a Date for the comparison. For
        // example, 1000 matches only a row whose lastUpdate equals new Date(1000); if that row has
        // since changed, cnt is 0.
        int cnt = entityManger.createQuery(UPDATE_DIGEST_QUERY)
                .setParameter("digest", digest)
                .setParameter("id", pid)
                .setParameter("lastUpdate", new Date(lastUpdate))
                .executeUpdate();
        // True only when exactly one row was updated. A missing id or a stale lastUpdate gives
        // false.
        return cnt == 1;
    }

    @Override
    public Long countActiveWithCode(String code) {
        // Counts non-archived parameters with exactly this name, returned as a boxed Long.
        return entityManger
                .createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
                .setParameter("code", code)
                .getSingleResult();
    }

}
