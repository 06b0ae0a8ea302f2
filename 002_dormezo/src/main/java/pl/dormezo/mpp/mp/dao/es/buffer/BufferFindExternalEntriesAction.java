/*
 * Looks up external storage values for a batch of integer ids on flush and collects them into a
 * map that callers read afterwards through getValues. The statement comes from the query builder,
 * sized to the batch, and each result row is stored with the first column as the id and the second
 * column as the string value.
 */
package pl.dormezo.mpp.mp.dao.es.buffer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

public class BufferFindExternalEntriesAction implements FlushBufferAction<Integer> {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Filled by every flush and never cleared here, so the results of successive batches
     * accumulate; a repeated id keeps the last value read.
     */
    private Map<Integer, String> values = new HashMap<Integer, String>();

    private ExternalStorageQueryBuilder storageQueryBuilder;
    private JdbcTemplate jdbcTemplate;

    public BufferFindExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder,
                                           JdbcTemplate jdbcTemplate) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty batch runs no query and leaves the map unchanged.
        if (externalIds.isEmpty()) {
            return;
        }
        log.debug("flushing external storage find entries buffer, ids to find:{}", externalIds);
        String sql = storageQueryBuilder.findIdsAndValuesSqlStatement(externalIds.size());
        jdbcTemplate.query(sql, (RowCallbackHandler) resultSet -> values.put(resultSet.getInt(1), resultSet.getString(2)), externalIds.toArray());
        log.debug("flushed external storage find entries buffer finished");
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, String> getValues() {
        return values;
    }
}
