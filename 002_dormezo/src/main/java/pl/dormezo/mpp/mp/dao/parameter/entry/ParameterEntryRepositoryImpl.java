/*
 * Reads and writes parameter matrix rows with plain JDBC on the shared JdbcTemplate, and uses one
 * JPQL query for paged, filtered reads. Result-set rows become ParameterEntry objects through
 * columns and toEntry. The bulk read and the criteria search gather rows in buffers of
 * READ_BATCH_SIZE, resolve external output cells when asked, and hand each full buffer to a
 * callback, reporting progress per batch. The global searches return ParameterEntryDto rows capped
 * at maxResults. setup must have run before rows of a parameter with external storage are
 * resolved.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.sql.DataSource;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.FindRowsBatchAction;
import pl.dormezo.mpp.mp.dao.query.ParameterEntryQueryBuilder;
import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;
import pl.dormezo.mpp.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * JDBC access to the matrix rows of parameters (the custom part of {@link ParameterEntryRepository}).
 * A row is stored in eight columns: seven levels, then the remaining levels joined in the last
 * one; rows read here are turned back into the parameter's logical levels. Cells of external output
 * levels hold references ("@id") into the external storage and are resolved to their values where
 * the caller needs values.
 */
@Repository
public class ParameterEntryRepositoryImpl extends JdbcDaoSupport implements ParameterEntryCustom {

    private static final Logger log = LoggerFactory.getLogger(ParameterEntryRepositoryImpl.class);

    /**
     * Rows handed to a read callback at a time.
     */
    private static final int READ_BATCH_SIZE = 1000;

    /**
     * Buffer size passed to the buffer executor that delete uses.
     */
    private static final int DELETE_BATCH_SIZE = 500;

    /**
     * Builds every SQL and JPQL statement used here; builders that take filter values also fill
     * the binder passed to them.
     */
    private final ParameterEntryQueryBuilder queryBuilder;

    /**
     * One helper instance serves all reads; it supplies normalize and ensureLength.
     */
    private final MpHelper helper = new MpHelper();

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Supplies parameter definitions by id. A parameter missing from it leaves external cells
     * unresolved in find(criteria) and keeps all normalized levels in the global search.
     */
    @Autowired
    private ParamCacheManager paramCacheManager;

    /**
     * Set by {@link #setup(ExternalStorageDao)} once the engine is built.
     */
    private ExternalStorageDao externalStorageDao;

    /**
     * setDataSource makes JdbcDaoSupport create the JdbcTemplate that getJdbcTemplate returns, so
     * it must run before any query.
     */
    @Autowired
    public ParameterEntryRepositoryImpl(@Qualifier("dataSource") DataSource dataSource, ParameterEntryQueryBuilder queryBuilder) {
        setDataSource(dataSource);
        this.queryBuilder = queryBuilder;
    }

    @Override
    public void setup(ExternalStorageDao externalStorageDao) {
        this.externalStorageDao = externalStorageDao;
    }

    @Override
    public void save(int parameterId, List<ParameterEntry> rows) {
        // An empty list returns before any statement is prepared.
        if (rows.isEmpty()) {
            return;
        }
        // All rows go in a single batch, because getBatchSize returns the full list size.
        getJdbcTemplate().batchUpdate(queryBuilder.insertJdbcStatement(), new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ParameterEntry entry = rows.get(i);
                // Parameter indexes are 1 for the row id, 2 to 9 for storage columns 0 to 7 (col +
                // 2), 10 for the parameter id and 11 for the sha1 code.
                ps.setInt(1, entry.getId());
                for (int col = 0; col < 8; col++) {
                    ps.setString(col + 2, entry.getColumnValue(col));
                }
                ps.setInt(10, parameterId);
                ps.setString(11, entry.getSha1Code());
            }

            @Override
            public int getBatchSize() {
                return rows.size();
            }
        });
        log.debug("saved {} rows of parameter {}", rows.size(), parameterId);
    }

    /**
     * @param parameterId the id of the row (not of the parameter)
     * @return the row with its external cells resolved, or null when there is no such row
     */
    @Override
    public ParameterEntry get(int parameterId, ParameterDto parameterDto) {
        // The mapper reads only the eight columns, so id and pid are set afterwards from the
        // arguments. When several rows match, only the first is returned.
        List<ParameterEntry> found = getJdbcTemplate().query(queryBuilder.findLevelsByPeidJdbcStatement(),
                (rs, rowNum) -> new ParameterEntry(helper.normalize(columns(rs))), parameterId);
        if (found.isEmpty()) {
            return null;
        }
        ParameterEntry entry = found.get(0);
        entry.setId(parameterId);
        entry.setPid(parameterDto.getId());
        // found holds the same entry object, so resolving the list also resolves the returned
        // entry.
        resolveExternalValues(found, parameterDto);
        return entry;
    }

    @Override
    public void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer,
                         IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadRowsAction,
                         boolean takeHistoric) {
        // Rows are read in row id order when no order is given.
        readRows(parameterDto, transformer, new ParameterEntryOrder.ParameterEntryOrderBuilder().byId().build(), progressNotifier,
                afterReadRowsAction, takeHistoric);
    }

    @Override
    public void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, IAfterReadRowsAction afterReadRowsAction,
                         boolean takeHistoric) {
        // The cast picks the overload that takes a notifier, since a bare null would also fit the
        // one taking a ParameterEntryOrder. The result is id order with no progress reporting.
        readRows(parameterDto, transformer, (IntegerProgressListener.ProgressNotifier) null, afterReadRowsAction, takeHistoric);
    }

    @Override
    public void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, ParameterEntryOrder sorting,
                         IAfterReadRowsAction afterReadRowsAction, boolean takeHistoric) {
        readRows(parameterDto, transformer, sorting, null, afterReadRowsAction, takeHistoric);
    }

    /**
     * Reads all rows of the parameter in batches. With takeHistoric the cells are handed on as
     * stored (external cells keep their references, e.g. to remove them with an archived
     * parameter); otherwise external cells are resolved to their values.
     */
    private void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, ParameterEntryOrder sorting,
                          IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadRowsAction,
                          boolean takeHistoric) {
        // One buffer is reused for the whole read, and flush empties it after each batch.
        List<ParameterEntry> buffer = new ArrayList<>(READ_BATCH_SIZE);
        // The cast selects the RowCallbackHandler overload of query, so each row enters the buffer
        // as it is read instead of the whole result being collected first.
        getJdbcTemplate().query(queryBuilder.findLevelsByPidJdbcStatement(sorting), (RowCallbackHandler) rs -> {
            // a read row carries no id, so it can be written as a new row of another parameter
            ParameterEntry row = toEntry(rs);
            row.setId(0);
            buffer.add(row);
            // For example, 2500 rows give flushes of 1000 and 1000 inside the callback, then 500
            // in the final flush below.
            if (buffer.size() >= READ_BATCH_SIZE) {
                flush(parameterDto, transformer, progressNotifier, afterReadRowsAction, takeHistoric, buffer);
            }
        }, parameterDto.getId());
        // Hands on the remaining rows. With no rows at all nothing is handed on, but notifyFinish
        // still runs.
        flush(parameterDto, transformer, progressNotifier, afterReadRowsAction, takeHistoric, buffer);
        if (progressNotifier != null) {
            progressNotifier.notifyFinish();
        }
    }

    private void flush(ParameterDto parameterDto, ParameterEntryTransformer transformer, IntegerProgressListener.ProgressNotifier progressNotifier,
                       IAfterReadRowsAction afterReadRowsAction, boolean takeHistoric, List<ParameterEntry> buffer) {
        // An empty buffer means no call to afterReadRowsAction and no progress step.
        if (buffer.isEmpty()) {
            return;
        }
        // Resolution runs before transform, so the transformer sees values rather than references
        // when takeHistoric is false.
        if (!takeHistoric) {
            resolveExternalValues(buffer, parameterDto);
        }
        // A new list is handed on because buffer is cleared and refilled. A null transformer
        // passes rows unchanged.
        List<ParameterEntry> rows = new ArrayList<>(buffer.size());
        for (ParameterEntry entry : buffer) {
            rows.add(transformer != null ? transformer.transform(entry) : entry);
        }
        int count = buffer.size();
        buffer.clear();
        // afterReadRowsAction is called without a null check, so callers must always supply one.
        afterReadRowsAction.rowsRead(rows);
        if (progressNotifier != null) {
            progressNotifier.notifyProgress(count);
        }
    }

    @Override
    public List<ParameterEntry> find(int parameterId, MatrixFilter filter, PageRequest pageRequest) {
        // The binder collects the filter values while the JPQL is built and is then applied to the
        // query, so building must come first.
        JpaBinder binder = new JpaBinder();
        String jpql = queryBuilder.findParameterEntryByPidAndFilterOrderByFirst4LevelsAndIdJpaStatement(parameterId, binder, filter);
        TypedQuery<ParameterEntry> query = entityManager.createQuery(jpql, ParameterEntry.class);
        binder.bind(query);
        // Without a page request every match is returned. Otherwise getOffset rows are skipped and
        // at most getPageSize are kept; for example, page 2 of size 50 yields rows 100 to 149.
        if (pageRequest != null) {
            query.setFirstResult(pageRequest.getOffset());
            query.setMaxResults(pageRequest.getPageSize());
        }
        return query.getResultList();
    }

    @Override
    public ParameterEntrySearchResult find(ParameterEntrySearchCriteria criteria) {
        List<ParameterEntry> rows = new ArrayList<>();
        // Unlike the batched find, every match is held in memory at once.
        queryRows(criteria, rows::add);
        // External cells are resolved only when the criteria ask for it, at least one row was
        // found and the parameter is in the cache. Otherwise rows keep their references.
        if (criteria.resolveExternalStorageValues() && !rows.isEmpty()) {
            ParameterDto definition = paramCacheManager.get(criteria.getPid());
            if (definition != null) {
                resolveExternalValues(rows, definition);
            }
        }
        return new ParameterEntrySearchResult(rows);
    }

    @Override
    public void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, FindRowsBatchAction batchAction) {
        // No progress is reported through this overload.
        find(parameter, criteria, null, batchAction);
    }

    /**
     * Hands the matching rows to the action in batches, each row mapped to the matrix entry it was
     * found in (its own id).
     */
    @Override
    public void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, IntegerProgressListener.ProgressNotifier progress,
                     FindRowsBatchAction batchAction) {
        List<ParameterEntry> buffer = new ArrayList<>(READ_BATCH_SIZE);
        // The same buffering as readRows: the action runs for every full buffer and once more for
        // the rest.
        queryRows(criteria, entry -> {
            buffer.add(entry);
            if (buffer.size() >= READ_BATCH_SIZE) {
                flushFound(parameter, criteria, progress, batchAction, buffer);
            }
        });
        flushFound(parameter, criteria, progress, batchAction, buffer);
        if (progress != null) {
            progress.notifyFinish();
        }
    }

    private void flushFound(ParameterDto parameter, ParameterEntrySearchCriteria criteria, IntegerProgressListener.ProgressNotifier progress,
                            FindRowsBatchAction batchAction, List<ParameterEntry> buffer) {
        if (buffer.isEmpty()) {
            return;
        }
        // The rows are copied before the buffer is cleared, so the list given to the action stays
        // intact while the buffer refills.
        List<ParameterEntry> rows = new ArrayList<>(buffer);
        buffer.clear();
        if (criteria.resolveExternalStorageValues()) {
            resolveExternalValues(rows, parameter);
        }
        // Each row maps to its own id, e.g. 42 to 42, because these rows are read straight from
        // the matrix.
        Multimap<Integer, Integer> rowIdMapping = ArrayListMultimap.create();
        for (ParameterEntry row : rows) {
            rowIdMapping.put(row.getId(), row.getId());
        }
        batchAction.rowsFoundAction(rows, rowIdMapping);
        if (progress != null) {
            progress.notifyProgress(rows.size());
        }
    }

    private void queryRows(ParameterEntrySearchCriteria criteria, java.util.function.Consumer<ParameterEntry> consumer) {
        JdbcBinder binder = new JdbcBinder();
        // The builder fills the binder while writing the SQL, so bind() is called only after it.
        // The named template wraps the shared JdbcTemplate.
        String sql = queryBuilder.findEntryWithFilterJdbcStatement(criteria, binder);
        new NamedParameterJdbcTemplate(getJdbcTemplate()).query(sql, binder.bind(), (RowCallbackHandler) rs -> consumer.accept(toEntry(rs)));
    }

    @Override
    public void delete(List<Integer> parameterEntryIds) {
        new SimpleBufferStatementExecutor<Integer>(DELETE_BATCH_SIZE)
                .doBufferAction(parameterEntryIds, new BufferDeleteEntriesAction(queryBuilder, getJdbcTemplate()));
    }

    @Override
    public Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria criteria, boolean useIndexedSearch, int maxResults) {
        JdbcBinder binder = new JdbcBinder();
        // The three global searches differ only in the statement built; only this one passes the
        // work session id to the builder.
        String sql = queryBuilder.findCurrentViewEntriesJdbcStatement(criteria.getSearchValue(), criteria.getParameterName(),
                criteria.getWorkSessionId(), binder, useIndexedSearch);
        return globalSearch(sql, binder, maxResults);
    }

    @Override
    public Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean useIndexedSearch, int maxResults) {
        JdbcBinder binder = new JdbcBinder();
        String sql = queryBuilder.findHistoricEntriesJdbcStatement(searchCriteria.getSearchValue(), searchCriteria.getParameterName(),
                binder, useIndexedSearch);
        return globalSearch(sql, binder, maxResults);
    }

    @Override
    public Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean useIndexedSearch, int maxResults) {
        JdbcBinder binder = new JdbcBinder();
        String sql = queryBuilder.findAllEntriesJdbcStatement(searchCriteria.getSearchValue(), searchCriteria.getParameterName(),
                binder, useIndexedSearch);
        return globalSearch(sql, binder, maxResults);
    }

    private Collection<ParameterEntryDto> globalSearch(String sql, JdbcBinder binder, int maxResults) {
        // A separate JdbcTemplate is created so setMaxRows does not change the shared template
        // used by the other methods. Rows past maxResults are not read.
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        jdbc.setMaxRows(maxResults);
        List<ParameterEntryDto> result = new ArrayList<>();
        new NamedParameterJdbcTemplate(jdbc).query(sql, binder.bind(), (RowCallbackHandler) rs -> {
            String[] levels = helper.normalize(columns(rs));
            // A found row shows the levels of its parameter, not the unused storage columns.
            ParameterDto parameter = paramCacheManager.get(rs.getInt("parameter_id"));
            // When the parameter is not in the cache, the dto keeps all normalized storage levels.
            ParameterEntryDto dto = new ParameterEntryDto(rs.getInt("id"),
                    parameter != null ? helper.ensureLength(levels, parameter.getLevelCount()) : levels);
            dto.setParameterId(rs.getInt("parameter_id"));
            result.add(dto);
        });
        return result;
    }

    /**
     * Shared by the bulk read and the criteria search. Unlike get, the row takes its id, parameter
     * id and sha1 code from the result set.
     */
    private ParameterEntry toEntry(ResultSet rs) throws SQLException {
        ParameterEntry entry = new ParameterEntry(helper.normalize(columns(rs)));
        entry.setId(rs.getInt("id"));
        entry.setPid(rs.getInt("parameter_id"));
        entry.setSha1Code(rs.getString("sha1code"));
        return entry;
    }

    /**
     * Reads the eight storage columns in order from level1 to level8, the same count that save
     * writes. Callers pass the array through normalize.
     */
    private String[] columns(ResultSet rs) throws SQLException {
        return new String[]{
                rs.getString("level1"), rs.getString("level2"), rs.getString("level3"), rs.getString("level4"),
                rs.getString("level5"), rs.getString("level6"), rs.getString("level7"), rs.getString("level8")};
    }

    /**
     * Output level i is held in the cell after the input levels.
     */
    private void resolveExternalValues(Collection<ParameterEntry> rows, ParameterDto parameter) {
        // Parameters without external storage return here, so externalStorageDao is only
        // dereferenced for those that have it.
        if (!parameter.hasExternalStorage()) {
            return;
        }
        int inputCount = parameter.getInputLevelCount();
        List<OutputLevelDto> outputs = parameter.getOutputLevels();
        // For example, with 3 input levels and output levels [plain, external, external], cells 4
        // and 5 are resolved.
        for (int i = 0; i < outputs.size(); i++) {
            if (outputs.get(i).isExternal()) {
                externalStorageDao.resolveExternalLevel(rows, inputCount + i);
            }
        }
    }
}
