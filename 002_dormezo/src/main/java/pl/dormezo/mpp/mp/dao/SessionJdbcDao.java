/*
 * Reads work-session data with plain JDBC for three jobs: listing elements of published sessions,
 * finding the latest update time, and collecting last-update stamps of open sessions. Every SQL
 * string uses @ and $ markers and goes through dialect.parse before it runs, and typed columns are
 * read back through the same dialect. Three JdbcTemplate instances share one data source. The base
 * one from JdbcDaoSupport has fetch size 100. A single-value one has fetch size 1 and an 8-second
 * timeout, and the published-element one has fetch size 1000.
 */
package pl.dormezo.mpp.mp.dao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionElement;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Repository
public class SessionJdbcDao extends JdbcDaoSupport {
    private static final int FETCH_SIZE = 100;
    private static final int MAX_UPDATE_QUERY_TIMEOUT_SECONDS = 8;
    private static final int LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS = 15;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
    private final MpHelper helper = new MpHelper();
    private final JdbcTemplate singularFetchTemplate;
    private final JdbcTemplate publishedElementsFindJdbcTemplate;


    @Autowired
    public SessionJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
        // setDataSource must run first, because JdbcDaoSupport builds its base template here and
        // calls initTemplateConfig. The jdbc helpers below also read getDataSource, which is not
        // set before this call.
        setDataSource(dataSource);
        singularFetchTemplate = jdbc(1, MAX_UPDATE_QUERY_TIMEOUT_SECONDS);
        // No timeout is passed, so this template keeps its default query timeout.
        publishedElementsFindJdbcTemplate = jdbc(FETCH_SIZE * 10);
    }


    public List<SimpleSessionElement> findPublishedElements(SimpleSessionFilter filter) {
        log.debug("enter findPublishedElements, filter={}", filter);
        long startTime = System.currentTimeMillis();
        MpElementType type = filter.getType();
        JpaBinder binder = new JpaBinder();

        // Only elements of published sessions that have an end date are listed. The type
        // placeholder is the first ? and is bound first.
        String sql = " select wse.elementid, wse.$code, wse.operation, wse.regionversionid_id, ws.id, ws.username, ws.enddate from @worksessionelement wse " +
                "  inner join @worksession ws on wse.worksession_id = ws.id where wse.$type = ? " +
                "  and ws.$status = 'PUBLISHED'   " +
                " and ws.enddate is not null";
        binder.set("type", type.getValue());

        // Each optional condition appends its SQL and adds its values to the binder in the same
        // step, so placeholders and arguments keep the same order. For example, two included users
        // and a start date give two list placeholders, then one date placeholder, bound in that
        // order.
        if (filter.hasPlusUsers()) {
            // The column is compared through lower(), and the bound names go through setLowercase.
            sql += " and lower(ws.username) in (" + helper.createInListPattern(filter.getPlusUsers().size()) + ")";
            binder.setLowercase("with.users", filter.getPlusUsers());
        }
        if (filter.hasMinusUsers()) {
            sql += " and lower(ws.username) not in (" + helper.createInListPattern(filter.getMinusUsers().size()) + ")";
            binder.setLowercase("without.users", filter.getMinusUsers());
        }
        // Both date bounds are inclusive and apply to the session end date, which is also returned
        // as the publication date.
        if (filter.getDateFrom() != null) {
            sql += " and ws.enddate >= ?";
            binder.set("date1", filter.getDateFrom());
        }
        if (filter.getDateTo() != null) {
            sql += " and ws.enddate <= ?";
            binder.set("date2", filter.getDateTo());
        }

        sql = dialect.parse(sql);
        List<SimpleSessionElement> result =
                publishedElementsFindJdbcTemplate.query(sql, binder.args(), (rs, rowNum) -> {
                            int eid = rs.getInt("elementid");
                            String code = dialect.getString(rs, "code");
                            MpOperation op = dialect.getEnum(rs, "operation", MpOperation.class);
                            int rvid = rs.getInt("regionversionid_id");
                            int sid = rs.getInt("id");
                            String user = rs.getString("username");
                            Date end = dialect.getDate(rs, "enddate");
                            // The element type comes from the filter, not the row, since the query
                            // restricts every row to that type.
                            return new SimpleSessionElement(sid, code, eid, type, op, rvid)
                                    .withPublicationDate(end)
                                    .withUser(user);
                        }
                );
        log.debug("leave findPublishedElements, size={}, time={}", result.size(), System.currentTimeMillis() - startTime);
        return result;
    }


    public Date getMaxLastUpdate() {
        // The maximum covers sessions of every status. On an empty table the aggregate row holds
        // null, so null is returned.
        return singularFetchTemplate.queryForObject(dialect.parse("select max(lastUpdate) from @WorkSession"), Date.class);
    }

    /**
     * Maps each open session id to its last update in epoch milliseconds, or to 0 when the column
     * is null.
     */
    public Map<Integer, Long> getLastUpdatesForOpenSessions() {
        Map<Integer, Long> map = new HashMap<>();
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        try {
            // This timeout is set on the base template shared by the DAO. The finally block resets
            // it to 0 even if the query throws, so later getJdbcTemplate calls do not inherit the
            // 15-second limit.
            jdbcTemplate.setQueryTimeout(LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS);
            jdbcTemplate.query(dialect.parse(" select id, lastupdate from @WorkSession where status = '" + WorkSessionStatus.OPEN.name() + "'"), rs -> {
                int sid = rs.getInt("id");
                Timestamp lastupdate = rs.getTimestamp("lastupdate");
                map.put(sid, getTime(lastupdate));
            });
        } finally {
            jdbcTemplate.setQueryTimeout(0);
        }
        return map;
    }

    private long getTime(Timestamp timestamp) {
        return timestamp != null ? timestamp.getTime() : 0;
    }

    /**
     * JdbcDaoSupport calls this hook after creating the base template.
     */
    @Override
    protected void initTemplateConfig() {
        getJdbcTemplate().setFetchSize(FETCH_SIZE);
    }

    private JdbcTemplate jdbc(int fetchSize) {
        return jdbc(fetchSize, null);
    }

    /**
     * Each call builds a new template on the current data source. A null timeout leaves the
     * template's default in place.
     */
    private JdbcTemplate jdbc(int fetchSize, Integer timeout) {
        JdbcTemplate template = new JdbcTemplate(getDataSource());
        template.setFetchSize(fetchSize);
        if (Objects.nonNull(timeout)) {
            template.setQueryTimeout(timeout);
        }
        return template;
    }


}
