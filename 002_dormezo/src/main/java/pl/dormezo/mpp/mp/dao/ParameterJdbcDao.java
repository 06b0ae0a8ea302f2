/*
 * Handles parameter matrix rows through plain JDBC and the injected repositories. Writes go
 * through writeEntries: hash each row, hand the rows to external storage when the parameter has
 * any, check column lengths, give new rows ids, then save. copyRows reuses that path for each
 * batch via CopyRowsAfterReadRowsAction. readFullEntries streams every row of non-archived
 * parameters into bounded per-parameter buffers and resolves external output levels through
 * externalStorageDao before each buffer reaches the caller's action, so setup must be called
 * first. Other methods read hashes and digest info or stamp a parameter's last update.
 */
package pl.dormezo.mpp.mp.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.query.ParameterQueryBuilder;
import pl.dormezo.mpp.mp.hilo.MppIdGenerator;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;

@Service
public class ParameterJdbcDao extends JdbcDaoSupport {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private MppIdGenerator mppIdGenerator;

    @Autowired
    private ExternalStorageRepository externalStorageRepository;

    @Autowired
    private ParameterEntryRepository parameterEntryRepository;

    /**
     * Not injected; it stays null until setup is called, and readFullEntries or
     * resolveExternalCells use it as soon as a parameter has an external output level.
     */
    private ExternalStorageDao externalStorageDao;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private ParameterQueryBuilder queryBuilder;

    /**
     * Rewrites the @ and $ placeholders in this class's SQL strings for the configured database
     * dialect.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    private final MpHelper helper = new MpHelper();

    /**
     * Fetch size for the shared template, applied in initTemplateConfig.
     */
    private static final int FETCH_SIZE = 1000;
    /**
     * A parameter's scan buffer is handed to the action once it holds this many rows.
     */
    private static final int SCAN_BUFFER_SIZE = 1000;
    /**
     * Cap on rows held across all scan buffers together; reaching it flushes the largest buffer.
     */
    private static final int SCAN_BUFFER_TOTAL_CAPACITY = 5000;

    @Autowired
    public ParameterJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
        // JdbcDaoSupport builds its shared JdbcTemplate here and then calls initTemplateConfig, so
        // the fetch size is set before any query runs.
        setDataSource(dataSource);
    }

    /**
     * Zapisuje paczke wierszy parametru. Kalkulacja SHA1 dokonywana jest przed zapisem
     * do magazynu zewnetrznego i walidacja.
     */
    public void writeEntries(ParameterDto def, List<ParameterEntry> entries) {

        // 0. generujemy sha1code
        for (ParameterEntry entry : entries) {
            // Hashing comes first, over the values as the caller gave them, so whatever the
            // external-storage step does to the entries does not change the hash.
            entry.generateSha1();
        }

        // 1. zapisujemy wartosci do magazynu zewnetrznego
        if (def.hasExternalStorage()) {
            if (log.isDebugEnabled()) {
                log.debug("before write to external storage: {}", Printer.print(entries, "before", 5, null));
            }
            externalStorageRepository.writeExternalValues(def, entries);
            if (log.isDebugEnabled()) {
                log.debug("after write to external storage: {}", Printer.print(entries, "after", 5, null));
            }
        }

        // 2. walidacja wartości
        for (ParameterEntry entry : entries) {
            // Validation runs after the external-storage step, so it checks the lengths that are
            // saved; the first failing entry aborts the batch with MpException before any id is
            // drawn or any row is saved.
            validateEntry(entry);
        }

        // 3. nadanie id nowym wierszom
        for (ParameterEntry entry : entries) {
            // An id of 0 marks a new row; rows that already have an id keep it.
            if (entry.getId() == 0) {
                entry.setId(mppIdGenerator.getNextId());
            }
        }

        // 4. zapis
        parameterEntryRepository.save(def.getId(), entries);
    }

    /**
     * Checks the eight level columns, indexes 0 to 7, against ParameterEntry's capacity for each
     * column; null cells pass. All oversized cells are gathered into one message before throwing,
     * e.g. index 2 holding 120 characters with capacity 100 adds the message for column 3 with 120
     * and 100.
     */
    private void validateEntry(ParameterEntry entry) {
        StringBuilder errors = null;
        for (int colIndex = 0; colIndex <= 7; ++colIndex) {
            String content = entry.getColumnValue(colIndex);
            int capacity = ParameterEntry.getColumnCapacity(colIndex);
            if (content != null && content.length() > capacity) {
                if (errors == null) {
                    errors = new StringBuilder();
                }
                errors.append(cellValidationMessage(colIndex, content, capacity));
            }
        }
        if (errors != null) {
            throw new MpException(errors.toString());
        }
    }

    /**
     * Column numbers are shown 1-based; each message ends with a space so several join into one
     * line.
     */
    private String cellValidationMessage(int colIndex, String content, int capacity) {
        return Messages.message("common.lengthProblem", (colIndex + 1), content.length() + "", capacity + "") + " ";
    }

    /**
     * The action gets the live list, which is cleared right after it returns, so it must copy
     * anything it wants to keep.
     */
    private void flushBuffer(List<ParameterEntry> buffer, IAfterReadRowsAction doAction) {
        doAction.rowsRead(buffer);
        buffer.clear();
    }

    /**
     * Non-static, so each batch read from the source goes through the enclosing DAO's writeEntries
     * and is hashed, stored, validated, given ids and saved under destParam.
     */
    public class CopyRowsAfterReadRowsAction implements IAfterReadRowsAction {

        private ParameterDto destParam;

        public CopyRowsAfterReadRowsAction(ParameterDto destParam) {
            this.destParam = destParam;
        }

        @Override
        public void rowsRead(List<ParameterEntry> buffer) {
            writeEntries(destParam, buffer);
        }
    }

    /**
     * Wrapper na metode parameterEntryRepository.readRows z wykorzystaniem CopyRowsAfterReadRowsAction
     *
     * @param srcParam             Parametr source
     * @param destParam            Parametr destination
     * @param transformer          transformer wierszy
     * @param progressNotifier     progresnotifier
     */
    public void copyRows(ParameterDto srcParam, ParameterDto destParam, ParameterEntryTransformer transformer, IntegerProgressListener.ProgressNotifier progressNotifier) {
        parameterEntryRepository.readRows(srcParam, transformer, progressNotifier, new CopyRowsAfterReadRowsAction(destParam), false);
    }

    /**
     * Czyta wartosci poziomow jednego wiersza parametru.
     */
    public String[] readParameterEntry(int peid, ParameterDto srcParam) {
        // Loads the row through the repository using the parameter definition and returns its
        // level values; updateCell in ParameterMatrixDaoImpl uses this for external levels.
        return parameterEntryRepository.get(peid, srcParam).getLevelValues();
    }

    /**
     * Przeglada wiersze wszystkich niearchiwalnych parametrow i buforuje je osobno dla kazdego
     * parametru. Bufor jest wypuszczany, gdy osiagnie 1000 wierszy; gdy suma wierszy we wszystkich
     * buforach osiagnie 5000, wypuszczany jest bufor z najwieksza liczba wierszy.
     */
    public void readFullEntries(IAfterReadRowsAction action) {

        log.debug("enter readFullEntries");
        long t = System.currentTimeMillis();

        // One buffer per parameter id; buffers emptied by a flush stay in the map and are skipped
        // at the final flush.
        Map<Integer, List<ParameterEntry>> bufferMap = new HashMap<Integer, List<ParameterEntry>>();

        String sql = dialect.parse(" select p.id, pe.id as peid, pe.level1, pe.level2, pe.level3, pe.level4, pe.level5, "
                + "pe.level6, pe.level7, pe.level8, pe.sha1code "
                + "from @parameter p inner join @parameterentry pe on pe.parameter_id = p.id "
                + "where p.$archive = 0");

        // Rows are handled one at a time as they stream from the shared template, which was given
        // fetch size 1000.
        this.getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            int pid = rs.getInt("id");
            int peid = rs.getInt("peid");
            String sha1 = rs.getString("sha1code");
            String[] row = getLevelValues(rs);
            // Level values are normalized by MpHelper before the entry is built; the stored hash
            // is kept as read, not recomputed.
            ParameterEntry pe = new ParameterEntry(helper.normalize(row));
            pe.setSha1Code(sha1);
            pe.setPid(pid);
            pe.setId(peid);
            List<ParameterEntry> buffer = getBuffer(bufferMap, pid);
            buffer.add(pe);
            // The per-parameter flush runs first, so the total checked below already reflects it.
            if (buffer.size() >= SCAN_BUFFER_SIZE) {
                resolveExtStorageAndFlush(buffer, action);
            }
            // Example: six buffers at 900, 900, 900, 900, 900 and 499 rows total 4999; one more
            // row for the sixth makes 5000, and the first 900-row buffer met in HashMap order is
            // flushed, since a tie does not replace the current max. The total is recounted over
            // all buffers for each row.
            if (size(bufferMap) >= SCAN_BUFFER_TOTAL_CAPACITY) {
                List<ParameterEntry> maxBuffer = getMaxBuffer(bufferMap);
                resolveExtStorageAndFlush(maxBuffer, action);
            }
        });

        // last flushBuffer
        for (List<ParameterEntry> buffer : bufferMap.values()) {
            // Sends whatever remains; buffers already emptied return early in
            // resolveExtStorageAndFlush.
            resolveExtStorageAndFlush(buffer, action);
        }

        log.debug("leave readFullEntries, time={}", System.currentTimeMillis() - t);
    }

    /**
     * Each buffer holds rows of one parameter only, so the first row's pid picks the cached
     * definition for all of them.
     */
    private void resolveExtStorageAndFlush(List<ParameterEntry> buffer, IAfterReadRowsAction action) {
        if (buffer == null || buffer.isEmpty()) {
            return;
        }
        int pid = buffer.get(0).getPid();
        ParameterDto def = paramCacheManager.get(pid);
        resolveExternalValues(buffer, def);
        flushBuffer(buffer, action);
    }

    private void resolveExternalValues(List<ParameterEntry> entries, ParameterDto parameter) {
        if (parameter.hasExternalStorage()) {
            int inputCnt = parameter.getInputLevelCount();
            int outputCnt = parameter.getOutputLevelCount();
            // Output level i sits after the input levels, at column inputCnt + i; with 3 input
            // levels, an external first output level is resolved at index 3, the fourth level
            // column.
            for (int i = 0; i < outputCnt; ++i) {
                OutputLevelDto level = parameter.getOutputLevels().get(i);
                if (level.isExternal()) {
                    externalStorageDao.resolveExternalLevel(entries, inputCnt + i);
                }
            }
        }
    }

    /**
     * Sums rows across all buffers; the cost grows with the number of parameters seen so far.
     */
    private int size(Map<Integer, List<ParameterEntry>> bufferMap) {
        int size = 0;
        for (List<ParameterEntry> buffer : bufferMap.values()) {
            size += buffer.size();
        }
        return size;
    }

    private List<ParameterEntry> getMaxBuffer(Map<Integer, List<ParameterEntry>> bufferMap) {
        List<ParameterEntry> max = null;
        for (List<ParameterEntry> buffer : bufferMap.values()) {
            if (max == null || buffer.size() > max.size()) {
                max = buffer;
            }
        }
        return max;
    }

    private List<ParameterEntry> getBuffer(Map<Integer, List<ParameterEntry>> bufferMap, int pid) {
        List<ParameterEntry> buffer = bufferMap.get(pid);
        if (buffer == null) {
            // Created on the first row of a parameter and presized to the flush threshold.
            buffer = new ArrayList<ParameterEntry>(SCAN_BUFFER_SIZE);
            bufferMap.put(pid, buffer);
        }
        return buffer;
    }

    /**
     * Zwraca kody SHA1 wszystkich wierszy parametru.
     */
    public List<String> getAllEntrySha1ForParameter(int pid) {
        final List<String> result = new ArrayList<String>();
        // A separate template with fetch size 2000 leaves the shared template's fetch size
        // unchanged.
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        int fetchSize = 2000;
        jdbc.setFetchSize(fetchSize);
        jdbc.query(dialect.parse("select sha1code from @parameterentry where parameter_id = ?"), (RowCallbackHandler) rs -> {
            result.add(rs.getString(1));
        }, pid);
        return result;
    }

    /**
     * Zwraca id, nazwe, date ostatniej modyfikacji i digest parametru.
     */
    public ParamDigestDto getParamSha1Info(int pid) {

        String sql = dialect.parse("select id, $name, lastupdate, digest from @parameter where id = ?");

        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());

        // queryForObject expects exactly one row; an unknown pid raises Spring's
        // EmptyResultDataAccessException instead of returning null.
        return jdbc.queryForObject(sql, new Object[]{pid}, (rs, rowNum) -> {
            int pid1 = rs.getInt("id");
            String name = dialect.getString(rs, "name");
            Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
            String digest = rs.getString("digest");
            return new ParamDigestDto(pid1, name, lastupdate, digest);
        });
    }

    public void setup(ExternalStorageDao externalStorageDao) {
        this.externalStorageDao = externalStorageDao;
    }

    /**
     * Unlike resolveExternalValues, does not check hasExternalStorage first; it walks the output
     * levels and resolves each external one at column inputCnt + i of the engine rows.
     */
    public void resolveExternalCells(ParameterDto def, Collection<? extends org.tordetra.engine.core.parameter.ParameterEntry> rows) {
        int inputCnt = def.getInputLevelCount();
        int outputCnt = def.getOutputLevelCount();
        for (int i = 0; i < outputCnt; ++i) {
            OutputLevelDto level = def.getOutputLevels().get(i);
            if (level.isExternal()) {
                externalStorageDao.resolveExternalLevel(rows, inputCnt + i);
            }
        }
    }

    /**
     * Indexes 0 to 7 map to level1 to level8, matching the column indexes used in validateEntry.
     */
    private String[] getLevelValues(ResultSet rs) throws SQLException {
        return new String[]{
                rs.getString("level1"), rs.getString("level2"), rs.getString("level3"), rs.getString("level4"),
                rs.getString("level5"), rs.getString("level6"), rs.getString("level7"), rs.getString("level8"),};
    }

    /**
     * Hook that JdbcDaoSupport calls once the shared template exists.
     */
    protected void initTemplateConfig() {
        getJdbcTemplate().setFetchSize(FETCH_SIZE);
    }

    /**
     * Aktualizuje lastUpdate parametru i zeruje jego sha1
     *
     * @param lastUpdate nowa wartosc
     * @param pid        id parametru
     * @return true jezeli zaktualizowano wartosc
     */
    public boolean markParameterAsModified(long lastUpdate, int pid) {
        JdbcTemplate jdbc = new JdbcTemplate(getDataSource());
        String sql = queryBuilder.updateLastUpdateAndNullifySha1JdbcStatement();
        // True only when exactly one row changed; an unknown pid updates none and yields false.
        // The millis value is bound as a java.util.Date.
        return jdbc.update(sql, new Date(lastUpdate), pid) == 1;
    }

    /**
     * Ustawia czasy lastUpdate na parametrze na aktualny.
     *
     * @param pid id parametru
     * @return true jezeli zaktualizowano parametr
     */
    public boolean markParameterAsModified(int pid) {
        return markParameterAsModified(System.currentTimeMillis(), pid);
    }
}
