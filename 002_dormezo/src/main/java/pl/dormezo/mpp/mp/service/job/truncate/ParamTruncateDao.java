/*
 * JDBC access for the truncate job. It finds archived parameters older than a cutoff, deletes
 * parameter entries in bounded batches and passes entries to a callback for external-storage
 * cleanup. It also removes a parameter's remaining metadata rows.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Repository
public class ParamTruncateDao extends JdbcDaoSupport {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Obtained once per DAO instance from the registry; findArchiveParams runs its query text
     * through it before execution.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    private ParameterEntryRepository parameterEntryRepository;

    @Autowired
    public ParamTruncateDao(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    public void removeParamExternalEntries(ParameterDto parameter, IntegerProgressListener.ProgressNotifier progressNotifier,
            IAfterReadRowsAction doAction) {
        parameterEntryRepository.readRows(parameter, null, progressNotifier, doAction, true);
    }

    public int removeParamEntries(int pid, int count) {
        // rownum caps the delete, so one call removes at most count entries of the parameter. The
        // returned row count is 0 once none remain.
        String sql = "delete from parameterentry where parameter_id = ? and rownum <= ?";
        return getJdbcTemplate().update(sql, pid, count);
    }

    public List<ParameterDto> findArchiveParams(Date maxLastUpdate) {
        // Only archived parameters with lastupdate strictly before the cutoff qualify, listed
        // newest first. A parameter updated exactly at maxLastUpdate is kept.
        String sql = dialect.parse(
                " select id, $name, lastupdate" +
                        " from @parameter " +
                        " where $archive = 1  " +
                        " and lastupdate < :maxLastUpdate" +
                        " order by lastupdate desc");
        return getJdbcTemplate().query(sql, new RowMapper<ParameterDto>() {

            @Override
            public ParameterDto mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Columns are read by position in select order: id, name, lastupdate.
                int pid = rs.getInt(1);
                String code = rs.getString(2);
                Date lastupdate = rs.getTimestamp(3);
                return toDto(pid, code, lastupdate);
            }
        }, maxLastUpdate);
    }

    public void removeEmptyParameter(int pid) {
        // Category and level rows are deleted first and the parameter row last. Levels are matched
        // whether the parameter is on their input side or their output side.
        int cnt = getJdbcTemplate().update("delete from parameter_category where parameters_id = ?", pid);
        log.debug("deleted parameter categories: {}", cnt);

        cnt = getJdbcTemplate().update("delete from parameterlevel where parameter_id_in = ? or parameter_id_out = ?", pid, pid);
        log.debug("deleted parameter levels: {}", cnt);

        cnt = getJdbcTemplate().update("delete from parameter where id = ?", pid);
        log.debug("deleted parameter: {}", cnt);
    }

    /**
     * Only id, code and lastUpdate are set; levels and all other fields keep their defaults.
     */
    private ParameterDto toDto(int pid, String code, Date lastupdate) {
        ParameterDto p = new ParameterDto();
        p.setId(pid);
        p.setCode(code);
        p.setLastUpdate(lastupdate);
        return p;
    }

}
