/*
 * Implements WorkSessionDao with JPQL on the injected EntityManager. Most methods run one fixed
 * query filtered by WorkSessionStatus. getWorkSessionsHeadersBy builds its statement from
 * whichever filters are given and binds only the parameters it used. Results come back as managed
 * entities, id lists, raw rows or constructor-built WorkSession headers.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

@SuppressWarnings("JpaQlInspection")
@Repository
public class WorkSessionDaoImpl implements WorkSessionDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkSessionDaoImpl.class);
    /**
     * This is passed as the JPA query timeout hint, which is in milliseconds, so the limit is 8
     * seconds.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;

    @PersistenceContext
    private EntityManager entityManager;


    public List<WorkSessionJPA> getAllWorkSessions() {
        // Sorted by status only, so the order within one status is left to the database.
        TypedQuery<WorkSessionJPA> query = entityManager.createQuery("from WorkSession w order by w.status", WorkSessionJPA.class);
        return query.getResultList();
    }


    public List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote) {
        return this.entityManager.createQuery("from WorkSession where userName=:userName and status=:status and remoteSession=:remote", WorkSessionJPA.class)
                .setParameter("userName", userName)
                .setParameter("status", status)
                .setParameter("remote", remote)
                .getResultList();
    }


    public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status) {
        return this.entityManager.createQuery("from WorkSession where status=:status", WorkSessionJPA.class)
                .setParameter("status", status)
                .getResultList();
    }


    public WorkSessionJPA getWorkSessionById(int id) {
        // EntityManager.find returns null when no session has this id.
        return this.entityManager.find(WorkSessionJPA.class, id);
    }


    public void addWorkSession(WorkSessionJPA s) {
        // persist only schedules the insert. The row reaches the database at flush or commit, as
        // the surrounding transaction decides.
        entityManager.persist(s);
        LOGGER.debug("created work session: {}", s);
    }


    public List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
        StringBuilder stmt = new StringBuilder();
        // The constructor expression builds WorkSession headers directly. distinct is needed
        // because the join to elements yields one row per matching element.
        stmt.append(" select distinct new pl.dormezo.mpp.mp.api.dto.worksession.WorkSession(");
        stmt.append(" ws.id, ws.startDate, ws.endDate, ws.status, ws.userName)");
        stmt.append(" from WorkSession ws");
        stmt.append(" join ws.elements wse");
        // The flag stays true until a WHERE keyword is written, and each later condition then
        // starts with and. For example, code "abc", no types and one operation give " where
        // wse.code like :code and wse.operation in (:operations)".
        boolean where = true;
        if (StringUtils.isNotBlank(code)) {
            stmt.append(" where ");
            where = false;
            stmt.append(" wse.code like :code");
        }
        if (!types.isEmpty()) {
            if (where) {
                stmt.append(" where ");
                where = false;
            } else {
                stmt.append(" and ");
            }
            stmt.append(" wse.type in (:types)");
        }
        // This is the last condition, so the flag needs no update here.
        if (!operations.isEmpty()) {
            if (where) {
                stmt.append(" where ");
            } else {
                stmt.append(" and ");
            }
            stmt.append(" wse.operation in (:operations)");
        }
        TypedQuery<WorkSession> query = entityManager.createQuery(stmt.toString(), WorkSession.class);
        // Parameters are bound under the same tests used to build the text, because binding a name
        // absent from the statement fails. The code is wrapped in % so it matches anywhere in the
        // element code.
        if (StringUtils.isNotBlank(code)) {
            query.setParameter("code", "%" + code + "%");
        }
        if (!types.isEmpty()) {
            query.setParameter("types", types);
        }
        if (!operations.isEmpty()) {
            query.setParameter("operations", operations);
        }
        return query.getResultList();
    }


    public List<Integer> findAllPublished() {
        TypedQuery<Integer> query = entityManager.createQuery("select id from WorkSession where status=:status", Integer.class);
        query.setParameter("status", WorkSessionStatus.PUBLISHED);
        return query.getResultList();
    }


    public List<Integer> findPublished(List<Integer> sessionsIds) {
        TypedQuery<Integer> query = entityManager.createQuery("select id from WorkSession where id in (:ids) and status=:status", Integer.class);
        query.setParameter("status", WorkSessionStatus.PUBLISHED);
        query.setParameter("ids", sessionsIds);
        return query.getResultList();
    }

    public List<Object> findOpenSession() {
        // With two select items and no result type, each list element is an Object[] holding id
        // and userName.
        Query query = entityManager.createQuery("select id,userName  from WorkSession where status=:status");
        query.setParameter("status", WorkSessionStatus.OPEN);
        return query.getResultList();
    }


    public List<WorkSessionJPA> getExpiredRemoteSessions() {
        // The cutoff comes from the application clock, not the database clock. A session counts as
        // expired only when expiryDate is strictly earlier.
        Date now = new Date();
        TypedQuery<WorkSessionJPA> query = entityManager.createQuery("from WorkSession w where remoteSession = true and expiryDate < :now and status = 'OPEN'", WorkSessionJPA.class);
        query.setParameter("now", now);
        return query.getResultList();
    }


    public Date findMaxPublishDate() {
        // Unlike SessionJdbcDao.getMaxLastUpdate, only published sessions count here. The
        // aggregate always yields one row, so when nothing is published the result is null rather
        // than an exception.
        TypedQuery<Date> query =
                entityManager.createQuery("select max(lastUpdate)  from WorkSession where status=:status", Date.class)
                        .setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
                        .setParameter("status", WorkSessionStatus.PUBLISHED);
        return query.getSingleResult();
    }
}
