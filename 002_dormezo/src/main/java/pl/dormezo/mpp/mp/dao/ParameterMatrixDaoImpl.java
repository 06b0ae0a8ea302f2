/*
 * Reads and edits a parameter's matrix rows through JPA. Counting, hash listing and filtered
 * deletion build JPQL from a base statement restricted to the parameter id, plus the clause
 * MatrixFilterQueryBuilder appends. JpaBinder collects the named values and binds them to the
 * query. Single-row edits and deletes first load the entity and check that it belongs to the given
 * parameter. updateCell recomputes the row hash from plain values and, for external levels, stores
 * the value in a new ExternalStorage and keeps an @ reference in the cell.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ExternalStorage;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.query.MatrixFilterQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Repository
public class ParameterMatrixDaoImpl implements ParameterMatrixDao {

    private static final Logger log = LoggerFactory.getLogger(ParameterMatrixDaoImpl.class);
    private EntityManager entityManger;
    private ParameterEntryRepository parameterEntryRepository;
    private ParameterJdbcDao parameterJdbcDao;
    private MatrixFilterQueryBuilder filterQueryBuilder;

    @Autowired
    public ParameterMatrixDaoImpl(EntityManager entityManger, ParameterEntryRepository parameterEntryRepository, ParameterJdbcDao parameterJdbcDao, MatrixFilterQueryBuilder filterQueryBuilder) {
        this.entityManger = entityManger;
        this.parameterEntryRepository = parameterEntryRepository;
        this.parameterJdbcDao = parameterJdbcDao;
        this.filterQueryBuilder = filterQueryBuilder;
    }

    /** {@inheritDoc} */
    @Override
    public int count(int paramId, MatrixFilter filter, boolean like) {
        long t = System.currentTimeMillis();

        JpaBinder binder = new JpaBinder();
        StringBuilder stmt = new StringBuilder();
        stmt.append("select count(*) from ParameterEntry pe where pe.parameter.id = :pid");
        binder.set("pid", paramId);
        // The filter clause is appended to the where part and may add named values to the binder,
        // so binding must happen after this call.
        stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, like));
        String queryStmt = stmt.toString();
        log.trace("count query: \n{}", queryStmt);

        // Reading the count as Number keeps it independent of the exact numeric type the provider
        // returns.
        TypedQuery<Number> query = entityManger.createQuery(queryStmt, Number.class);
        binder.bind(query);
        int cnt = query.getSingleResult().intValue();

        log.debug("leave count, pid={}, cnt={}, time={}, filter={}", paramId, cnt,
                System.currentTimeMillis() - t, filter);

        return cnt;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> findLevelValues(int paramId, int levelNo) {
        // levelNo is written straight into the property name, e.g. 3 gives pe.level3; values come
        // back distinct and sorted.
        String hql = String.format(" select distinct pe.level%s from ParameterEntry pe where pe.parameter.id = :pid order by pe.level%s",
                levelNo, levelNo);
        return entityManger.createQuery(hql, String.class)
                .setParameter("pid", paramId)
                .getResultList();
    }

    @Override
    @Transactional
    public void updateCell(int pid, int peid, int levelNo, String value, ParameterDto param) {
        // levelNo is 1-based. The entity is managed inside this transaction, so the setters below
        // are written at commit without an explicit merge.
        ParameterEntry pe = findAndCheckEntry(pid, peid);
        boolean externalStorage = param.isExternalLevel(levelNo - 1);
        String[] cellValues = pe.getLevelValues();
        if (externalStorage) {
            // For an external level the values come from ParameterJdbcDao instead of the entity's
            // cells.
            cellValues = parameterJdbcDao.readParameterEntry(peid, param);
        }
        int levelIx = levelNo - 1;
        String prev = pe.getLevelValue(levelIx);
        cellValues[levelIx] = value;
        // The hash covers the new plain value before it is swapped for a reference, e.g. value abc
        // with a new ExternalStorage id 57 hashes abc while the cell stores @57.
        String sha1 = new ParameterEntry(cellValues).generateSha1();
        if (externalStorage) {
            ExternalStorage ext = new ExternalStorage(value);
            // Persisted before the reference is built, so the id is read after persist.
            entityManger.persist(ext);
            value = "@" + ext.getId();
        }
        log.debug("changing level[no={}] from {} to {}", levelNo, prev, value);
        pe.setLevelValue(levelIx, value);
        pe.setSha1Code(sha1);
        pe.getParameter().touch();
    }

    /**
     * Throws MpException when the row is missing or belongs to a parameter other than pid.
     */
    private ParameterEntry findAndCheckEntry(int pid, int peid) {
        ParameterEntry pe = entityManger.find(ParameterEntry.class, peid);
        if (pe == null) {
            throw new MpException(String.format("Matrix row (ParameterEntry#%d) does not exist", peid));
        }
        if (pe.getParameter().getId() != pid) {
            throw new MpException(String.format(
                    "Trying to update matrix row from different parameter: pe.id=%d, pe.p.id=%d, pid=%d",
                    peid, pe.getParameter().getId(), pid));
        }
        return pe;
    }

    /** {@inheritDoc} */
    @Override
    public void deleteRow(int pid, int peid) {
        ParameterEntry pe = findAndCheckEntry(pid, peid);
        entityManger.remove(pe);
    }

    /** {@inheritDoc} */
    @Override
    public void truncate(int pid) {
        parameterEntryRepository.truncate(entityManger.find(Parameter.class, pid));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getSHA1Codes(int paramId, MatrixFilter filter) {
        log.debug("enter find, paramId={}, filter={}", paramId, filter);
        long t = System.currentTimeMillis();

        JpaBinder binder = new JpaBinder();
        StringBuilder stmt = new StringBuilder();
        stmt.append("select pe.sha1Code from ParameterEntry pe where pe.parameter.id = :pid");
        binder.set("pid", paramId);
        stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, false));
        String queryStmt = stmt.toString();

        log.debug("find query: \n{}", queryStmt);

        TypedQuery<String> query = entityManger.createQuery(queryStmt, String.class);
        binder.bind(query);
        List<String> result = query.getResultList();

        log.debug("leave find, time={}", System.currentTimeMillis() - t);
        return result;
    }

    @Override
    public void truncate(int paramId, MatrixFilter filter) {
        log.debug("enter find, paramId={}, filter={}", paramId, filter);
        long t = System.currentTimeMillis();

        JpaBinder binder = new JpaBinder();
        StringBuilder stmt = new StringBuilder();
        stmt.append("delete from ParameterEntry pe where pe.parameter.id = :pid");
        binder.set("pid", paramId);
        // Bulk JPQL delete; it runs in the database and does not update entities already loaded in
        // this EntityManager.
        stmt.append(filterQueryBuilder.applyFilter(filter, "pe", binder, false));
        String queryStmt = stmt.toString();

        log.debug("find query: \n{}", queryStmt);

        Query query = entityManger.createQuery(queryStmt);
        binder.bind(query);

        try {
            // Failures are logged with their stack trace and rethrown unchanged.
            query.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }

        log.debug("leave find, time={}", System.currentTimeMillis() - t);
    }

    @Override
    public void flush() {
        // Pushes pending changes, such as those from updateCell or deleteRow, to the database now.
        entityManger.flush();
    }

}
