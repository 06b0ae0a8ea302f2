/*
 * Runs the SQL behind the user cache: rights of one login, the newest update time of all users,
 * and preferences of one user id. Each statement is written with @ and $ placeholders and passed
 * through dialect.parse before it runs, and each call is timed by a profiler monitor under
 * "userCache". getUserPreferences looks rows up by the entry's id, so the entry must first come
 * from getUserRights. getLastUpdate serves the periodic watcher.
 */
package pl.dormezo.mpp.cache.users;

import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.profiler.Profiler;
import pl.dormezo.mpp.profiler.ProfilerManager;

/**
 * Jdbc dao related to user and security domains.
 * Only cache package classes should use this class;
 */
@Repository
public class UserJdbcDao extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(UserJdbcDao.class);

    private static final int MAX_LAST_UPDATE_QUERY_TIMEOUT_SECONDS = 8;
    
    private static final String USER_PROFILER_NAME = "userCache";

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    public UserJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * A fresh template per call means the timeout set in getLastUpdate on the shared support
     * template never applies to these queries.
     */
    private JdbcTemplate jdbc() {
        return new JdbcTemplate(getDataSource());
    }

    /**
     * Read user rights and user id from DB.
     */
    public UserCacheEntry getUserRights(String login) {
        try (Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getUserRights")) {
            log.trace("enter getUserRights(login={})", login);

            // Inner joins yield one row per role-right pair, so a right held via two roles arrives
            // twice and the sets drop the duplicate. A login with no such rows gives no rows at
            // all, leaving the entry's id at 0.
            String statement =
                    "select us.id as userid, ri.$code as rightCode " +
                    "from @systemuserjpa us " +
                    "join @systemuserjpa_systemrolejpa us_ro on us_ro.users_id=us.id " +
                    " join @systemrolejpa_systemrightjpa ro_ri on ro_ri.roles_id = us_ro.roles_id " +
                    " join @systemrightjpa ri on ri.id = ro_ri.rights_id " +
                    " where us.login=?";
            String sql = dialect.parse(statement);

            final UserCacheEntry result = new UserCacheEntry();
            jdbc().query(sql, rs -> {
                // Set on every row; all rows share the same user id because they match one login.
                result.setId(rs.getInt("userid"));
                result.addRight(rs.getString("rightCode"));
            }, login);

            return result;
        }
    }

    /**
     * Get max date from last update column.
     */
    public Date getLastUpdate() {
        // This is the single template held by JdbcDaoSupport, shared with any other caller of
        // getJdbcTemplate().
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        try (Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getLastUpdate")) {
            log.trace("enter getLastUpdate()");

            // Bounds each poll at eight seconds; the finally block resets it even when the query
            // throws, so the limit does not stay on the shared template.
            jdbcTemplate.setQueryTimeout(MAX_LAST_UPDATE_QUERY_TIMEOUT_SECONDS);

            return jdbcTemplate.queryForObject(
                    dialect.parse("select max(lastupdate) from @systemuserjpa"),
                    Date.class);

        } finally {
            jdbcTemplate.setQueryTimeout(0);
        }
    }

    /**
     * Load user preferences.
     */
    public void getUserPreferences(UserCacheEntry dto) {
        // Cleared before querying, so if the query then fails the entry is left with no
        // preferences.
        dto.clearPreferences();

        try (Profiler.Monitor monit = ProfilerManager.startProfile(USER_PROFILER_NAME, "getUserPreferences")) {
            log.trace("enter getUserPreferences(dto={})", dto);

            String sql = dialect.parse("select usp.$key, usp.$value from @systemuserpreferencejpa usp where usp.user_id=?");
            jdbc().query(
                    sql,
                    (rs, rowNum) -> {
                        String value = dialect.getString(rs, "value");
                        String key = dialect.getString(rs, "key");
                        // Rows with a null value are skipped, so such a key reads as absent; the
                        // mapper returns null because the result list is discarded.
                        if (value != null) {
                            dto.addPreference(key, value);
                        }
                        return null;
                    },
                    dto.getId());
        }
    }
}
