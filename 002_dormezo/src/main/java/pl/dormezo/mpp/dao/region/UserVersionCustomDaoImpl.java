/*
 * Implements UserVersionCustomDao with native SQL run through the injected EntityManager. Each
 * query text goes through dialectTemplate.parse first, which receives the @-prefixed table names.
 * A named result-set mapping turns the rows into VersionData or UserVersionData. All three methods
 * skip archived versions and run in a transaction.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

@Repository
public class UserVersionCustomDaoImpl implements UserVersionCustomDao {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @PersistenceContext
    private EntityManager entityManger;

    private final DialectTemplate dialectTemplate;

    @Autowired
    public UserVersionCustomDaoImpl(final DialectTemplate dialectTemplate){
        this.dialectTemplate = dialectTemplate;
    }

    @Override
    @Transactional
    public List<VersionData> getAllRegionVersions() {
        log.trace("enter getAll, fetching all region versions");
        // Start time for the elapsed milliseconds written to the trace log on exit.
        long t = System.currentTimeMillis();
        // The selected columns must match those the VersionDataMapping result-set mapping expects;
        // the raw result list is used as List<VersionData> without a checked cast.
        List<VersionData> result = entityManger.createNativeQuery(dialectTemplate.parse(
                "select  rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.description" +
                " from @regionversion rv join @region r on r.id=rv.region_id where rv.archive = 0"),
                "VersionDataMapping").getResultList();
        log.trace("leave getAll, size={}, time={}", result.size(), System.currentTimeMillis() - t);
        return result;
    }

    @Override
    @Transactional
    public List<UserVersionData> getUserRegionVersions() {
        log.trace("enter getUserRegionVersions, fetching user region versions");
        long t = System.currentTimeMillis();
        // Returns the links of all users, one row per link, with the same version columns preceded
        // by username.
        List<UserVersionData> result = entityManger.createNativeQuery(dialectTemplate.parse(
                "select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.description" +
                " from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id join @region r on r.id=rv.region_id " +
                " where rv.archive = 0"),
                "UserVersionDataMapping").getResultList();
        log.trace("leave getUserRegionVersions, size={}, time={}", result.size(), System.currentTimeMillis() - t);
        return result;
    }

    @Override
    @Transactional
    public List<UserVersionData> getUserRegionVersions(String user) {
        // Same query as the no-argument variant, narrowed to one user name bound as :user and
        // without the timing trace.
        List<UserVersionData> result = entityManger.createNativeQuery(dialectTemplate.parse(
                "select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.description" +
                " from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id join @region r on r.id=rv.region_id " +
                " where urv.username=:user and rv.archive = 0"),
                "UserVersionDataMapping")
                .setParameter("user", user).getResultList();
        return result;
    }
}
