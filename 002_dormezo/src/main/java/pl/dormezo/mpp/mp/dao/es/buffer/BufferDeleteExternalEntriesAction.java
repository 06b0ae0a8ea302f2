/*
 * Deletes a batch of external storage entries by integer id when a buffer is flushed. The query
 * builder supplies a delete statement sized to the batch, and JdbcTemplate binds the ids to it
 * positionally.
 */
package pl.dormezo.mpp.mp.dao.es.buffer;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.FlushBufferAction;

public class BufferDeleteExternalEntriesAction implements FlushBufferAction<Integer> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ExternalStorageQueryBuilder storageQueryBuilder;
    private JdbcTemplate jdbcTemplate;

    public BufferDeleteExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder,
                                             JdbcTemplate template) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = template;
    }

    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty batch returns before any SQL is built or run.
        if (externalIds.isEmpty()) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("flushing external storage buffer, ids to remove:{}", externalIds.toArray());
        }

        String sql = storageQueryBuilder.deleteByIdSqlStatement(externalIds.size());
        // Ids are bound in the collection's iteration order, and the logged count is what the
        // update reports.
        int removedNumber = jdbcTemplate.update(sql, externalIds.toArray());

        log.debug("External storage buffer flushed, removed {} entries", removedNumber);
    }
}
