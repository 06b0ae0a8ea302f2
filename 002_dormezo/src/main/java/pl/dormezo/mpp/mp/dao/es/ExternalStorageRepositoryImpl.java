/*
 * Moves selected output-level values of parameter rows into the externalstorage table through
 * JDBC. For each entry, writeExternalValues gives every external output level a fresh id from the
 * generator and queues an ExternalRequest. The queued requests are written in batches. After a
 * batch is inserted, each row cell is swapped for an "@id" pointer. Deleting and finding values
 * split the id collection into chunks of ES_BUFFER_SIZE and run buffer actions built on the shared
 * query builder and JdbcTemplate.
 */
package pl.dormezo.mpp.mp.dao.es;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.es.buffer.BufferDeleteExternalEntriesAction;
import pl.dormezo.mpp.mp.dao.es.buffer.BufferFindExternalEntriesAction;
import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import pl.dormezo.mpp.mp.hilo.MppIdGenerator;

@Repository
public class ExternalStorageRepositoryImpl extends JdbcDaoSupport implements ExternalStorageCustom {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Sets the chunk size for lookups and deletes, and the point at which queued writes are
     * flushed.
     */
    private static final int ES_BUFFER_SIZE = 200;
    private MppIdGenerator idGenerator;
    private final MpHelper helper = new MpHelper();
    private ExternalStorageQueryBuilder storageQueryBilder;
    private DialectTemplate dialectTemplate;

    @Autowired
    public ExternalStorageRepositoryImpl(
            @Qualifier("dataSource") DataSource dataSource,
            ExternalStorageQueryBuilder storageQueryBilder,
            DialectTemplate dialectTemplate) {
        super();
        setDataSource(dataSource);
        this.storageQueryBilder = storageQueryBilder;
        this.dialectTemplate = dialectTemplate;
    }

    /**
     * Injected through a setter, not the constructor, so writeExternalValues cannot be used until
     * Spring has called this.
     */
    @Autowired
    void setIdGenerator(MppIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    @Override
    public void writeExternalValues(final ParameterDto def, Collection<ParameterEntry> entries) {
        List<ExternalRequest> buffer = new ArrayList<ExternalRequest>();
        for (ParameterEntry entry : entries) {
            // Output levels come after the input levels in each row, so with 2 input levels and
            // output levels [plain, external], the external value is at index 3.
            int levelIx = def.getInputLevelCount();
            for (OutputLevelDto level : def.getOutputLevels()) {
                // A row shorter than the declared levels stops the scan; output levels past the
                // end of the row are skipped.
                if (levelIx >= entry.getLevelValues().length)
                    break;
                if (level.isExternal()) {
                    int externalId = idGenerator.getNextId();
                    buffer.add(new ExternalRequest(entry.getLevelValues(), levelIx, externalId));
                }
                levelIx++;
            }
            // The size is checked only after a whole entry has been queued, so one batch can go
            // over 200 by up to that entry's number of external levels.
            if (buffer.size() >= ES_BUFFER_SIZE) {
                flushWriteBuffer(buffer);
            }
        }
        // Writes whatever is left after the loop, which is fewer than 200 requests, or none.
        flushWriteBuffer(buffer);
    }

    void flushWriteBuffer(final List<ExternalRequest> buffer) {
        // Skips the database call when there is nothing queued.
        if (buffer.isEmpty())
            return;
        // The SQL goes through the dialect template before it runs.
        getJdbcTemplate().batchUpdate(
                parse("insert into externalstorage (id, value) values (?, ?)"),
                new BatchPreparedStatementSetter() {
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ExternalRequest request = buffer.get(i);
                        ps.setInt(1, request.getExternalId());
                        ps.setString(2, request.getValue());
                    }

                    public int getBatchSize() {
                        return buffer.size();
                    }
                }
        );
        // Pointers are set only after the insert, because setValues reads the original cell values
        // through getValue.
        for (ExternalRequest request : buffer) {
            request.setValuePointer();
        }
        log.debug("flushed external storage buffer, size={}", buffer.size());
        // The list is cleared so that writeExternalValues can keep queuing into the same buffer
        // after a flush.
        buffer.clear();
    }

    @Override
    public void delete(Collection<Integer> externalIds) {
        new SimpleBufferStatementExecutor<Integer>(ES_BUFFER_SIZE)
                .doBufferAction(
                        externalIds,
                        new BufferDeleteExternalEntriesAction(storageQueryBilder, getJdbcTemplate())
                );
    }

    @Override
    public Map<Integer, String> findValues(Collection<Integer> externalIds) {
        log.debug("enter findValues for ids:{}", externalIds);
        // The find action gathers matches across all chunks, so its map is read only after every
        // chunk has run.
        BufferFindExternalEntriesAction findAction = new BufferFindExternalEntriesAction(storageQueryBilder, getJdbcTemplate());
        new SimpleBufferStatementExecutor<Integer>(ES_BUFFER_SIZE)
                .doBufferAction(
                        externalIds,
                        findAction
                );
        if (log.isDebugEnabled()) {
            log.debug("exit findValues, found:{}", findAction.getValues());
        }
        return findAction.getValues();
    }

    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
