/*
 * JDBC implementation of the SHA-1 data access, bound to the data source qualified as dataSource.
 * The count query is passed through the registry's dialect template before it runs. The update
 * writes a buffer of id and SHA-1 pairs as one JDBC batch.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

@Repository
public class ParamSha1DaoImpl extends JdbcDaoSupport implements ParamSha1Dao {

    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    public ParamSha1DaoImpl(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    @Override
    public int countAllEntries() {
        // Counts entries joined to their parameter, only for parameters whose archive column is 0.
        String sql = dialect.parse(
                " select count(1) from @parameter p inner join @parameterentry pe on pe.parameter_id = p.id"
                        + " where p.$archive = 0");
        return getJdbcTemplate().queryForObject(sql, Integer.class);
    }

    @Override
    public void updateSha1Values(final List<UpdateSha1Request> buffer) {
        // An empty buffer returns without touching the database, so callers can flush without
        // checking first.
        if (buffer.isEmpty()) return;

        // Spring asks getBatchSize for the row count and calls setValues once per index, binding
        // the request at that position: the SHA-1 to the first placeholder and the entry id to the
        // second.
        getJdbcTemplate().batchUpdate("update parameterentry set sha1code = ? where id = ?", new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                UpdateSha1Request request = buffer.get(i);
                ps.setString(1, request.getSha1());
                ps.setInt(2, request.getParamEntryId());
            }

            @Override
            public int getBatchSize() {
                return buffer.size();
            }
        });
    }
}
