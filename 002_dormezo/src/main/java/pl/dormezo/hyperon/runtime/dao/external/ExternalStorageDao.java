/*
 * Replaces pointer cells in one output level with the values stored in the externalstorage table.
 * resolveExternalLevel collects the cells holding "@" followed by digits, findValues reads their
 * values in batches, and the cells are then overwritten in the rows' level arrays. Only rows,
 * cells and the query results are touched; nothing is cached between calls.
 */
package pl.dormezo.hyperon.runtime.dao.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.tordetra.engine.core.parameter.ParameterEntry;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Reads values of external output levels. A cell of such a level holds a pointer "@id" to the row
 * of the table externalstorage that holds the (long) value.
 */
public class ExternalStorageDao {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalStorageDao.class);

    /** Ids per select. */
    private static final int BATCH_SIZE = 200;
    private static final String POINTER_PREFIX = "@";

    private final JdbcTemplate jdbcTemplate;
    private final DialectTemplate dialect;
    private final MpHelper helper = new MpHelper();

    public ExternalStorageDao(DataSource dataSource) {
        // The dialect is taken from the registry once, when the DAO is constructed.
        this(dataSource, DialectRegistry.getDialectTemplate());
    }

    public ExternalStorageDao(DataSource dataSource, DialectTemplate dialect) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.dialect = dialect;
    }

    /**
     * Replaces, in the given level of every row, the pointers by the values they point to. Cells
     * that hold no pointer are left as they are; a pointer to a missing value is left and logged.
     */
    public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIndex) {
        // Rows are grouped by pointer id, so a value shared by many rows is read once and written
        // into each. Rows with no levels, or with too few levels to reach levelIndex, are skipped.
        Map<Integer, List<String[]>> pointers = new HashMap<>();
        for (ParameterEntry row : rows) {
            String[] levels = row.getLevels();
            if (levels != null && levelIndex < levels.length) {
                Integer id = pointerId(levels[levelIndex]);
                if (id != null) {
                    pointers.computeIfAbsent(id, k -> new ArrayList<>()).add(levels);
                }
            }
        }
        if (pointers.isEmpty()) {
            return;
        }
        Map<Integer, String> values = findValues(new ArrayList<>(pointers.keySet()));
        for (Map.Entry<Integer, List<String[]>> e : pointers.entrySet()) {
            if (!values.containsKey(e.getKey())) {
                LOG.warn("external value not found, id={}", e.getKey());
                continue;
            }
            for (String[] levels : e.getValue()) {
                // The value is written straight into the array the row returned from getLevels.
                levels[levelIndex] = values.get(e.getKey());
            }
        }
    }

    private static Integer pointerId(String cell) {
        if (cell == null || !cell.startsWith(POINTER_PREFIX) || cell.length() == 1) {
            return null;
        }
        for (int i = 1; i < cell.length(); i++) {
            if (!Character.isDigit(cell.charAt(i))) {
                return null;
            }
        }
        try {
            return Integer.valueOf(cell.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<Integer, String> findValues(List<Integer> ids) {
        Map<Integer, String> values = new HashMap<>();
        // Ids are queried at most 200 per select, so 450 ids make selects of 200, 200 and 50.
        // dialect.parse turns the template with its $ and @ markers into the database's SQL. An id
        // with no row never enters the map, which resolveExternalLevel checks.
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Integer> batch = ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE));
            String sql = dialect.parse("select id, $value from @externalstorage where id in ("
                    + helper.createInListPattern(batch.size()) + ")");
            jdbcTemplate.query(sql, batch.toArray(), rs -> {
                values.put(rs.getInt("id"), dialect.getString(rs, "value"));
            });
        }
        return values;
    }
}
