/*
 * Deletes parameter entries by ID when a buffer of collected IDs is flushed. It builds a delete
 * statement with one placeholder per ID and runs it through JdbcTemplate, logging the IDs and the
 * count of removed rows at debug level.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.mpp.mp.dao.query.ParameterEntryQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

class BufferDeleteEntriesAction implements FlushBufferAction<Integer> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ParameterEntryQueryBuilder queryBuilder;
    private JdbcTemplate jdbcTemplate;

    BufferDeleteEntriesAction(ParameterEntryQueryBuilder queryBuilder, JdbcTemplate jdbcTemplate) {
        this.queryBuilder = queryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> elements) {
        // An empty batch returns at once, so no statement is built for zero IDs.
        if (elements.isEmpty()) {
            return;
        }
        // The guard skips the array copy and string building when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("flushing parameter entry buffer, ids to remove:{}", Arrays.toString(elements.toArray()));
        }
        // The builder gets the element count, so the placeholders match the array bound on the
        // next line.
        String sql = queryBuilder.deleteByEntryIdJdbcStatement(elements.size());
        // The IDs bind in the collection's iteration order, and update returns the number of rows
        // deleted.
        int removedCount = jdbcTemplate.update(sql, elements.toArray());
        if (log.isDebugEnabled()) {
            log.debug("Parameter entry buffer flushed, removed {} entries", removedCount);
        }
    }
}
