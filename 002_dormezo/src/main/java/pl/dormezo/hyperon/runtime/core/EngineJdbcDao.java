package pl.dormezo.hyperon.runtime.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.parameter.MatchMode;

import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpLevel;
import pl.dormezo.hyperon.runtime.model.MpParameter;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Reads what the engine evaluates from the program's tables: the stored versions of a parameter or
 * function code, a parameter's definition and rows, a function's body, and a user's open work
 * session.
 */
public class EngineJdbcDao {

    private static final char DEFAULT_ARRAY_SEPARATOR = ',';

    /** Status of a work session still being worked on. */
    private static final String OPEN = "OPEN";

    private static final String SELECT_VERSIONS = "select e.id, e.$name, e.worksessionid, e.$head, e.lastupdate,"
            + " rv.versionnumber, r.code as region_code, r.profile_code"
            + " from @%s e left join @regionversion rv on rv.id = e.regionversion_id"
            + " left join @region r on r.id = rv.region_id"
            + " where e.$name = ? and e.$archive = 0";

    private final JdbcTemplate jdbc;

    private final Supplier<DialectTemplate> dialect;

    private final Map<String, DataSource> externalDataSources;

    private final Supplier<ExternalStorageDao> externalStorageDao;

    private final MpHelper helper = new MpHelper();

    public EngineJdbcDao(DataSource dataSource, Supplier<DialectTemplate> dialect,
                         Map<String, DataSource> externalDataSources, Supplier<ExternalStorageDao> externalStorageDao) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.dialect = dialect;
        this.externalDataSources = externalDataSources;
        this.externalStorageDao = externalStorageDao;
    }

    public List<ElementVersion> findParameterVersions(String code) {
        return findVersions("parameter", code);
    }

    public List<ElementVersion> findFunctionVersions(String code) {
        return findVersions("function", code);
    }

    private List<ElementVersion> findVersions(String table, String code) {
        DialectTemplate d = dialect.get();
        return jdbc.query(d.parse(String.format(SELECT_VERSIONS, table)), (rs, i) -> new ElementVersion(
                rs.getInt("id"), d.getString(rs, "name"), rs.getInt("worksessionid"), d.getBoolean(rs, "head"),
                rs.getString("region_code"), rs.getString("profile_code"), rs.getString("versionnumber"),
                d.getTimestamp(rs, "lastupdate")), code);
    }

    /**
     * @return the id of the user's open work session, or null when the user has none
     */
    public Integer findOpenSessionId(String user) {
        List<Integer> ids = jdbc.queryForList(dialect.get().parse(
                "select id from @WorkSession where status = ? and userName = ? order by id desc"), Integer.class, OPEN, user);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @return the latest update time of the rows of the table (parameter or function)
     */
    public Date getMaxLastUpdate(String table) {
        return jdbc.queryForObject(dialect.get().parse("select max(lastupdate) from @" + table), Date.class);
    }

    /**
     * @return the parameter's definition with its levels, input levels first
     * @throws HyperonRuntimeException when no parameter has the id
     */
    public LoadedParameter loadParameter(int id) {
        DialectTemplate d = dialect.get();
        List<LoadedParameter> found = jdbc.query(d.parse("select id, $name, $nullable, $cacheable, distinct_flag,"
                + " lastupdate, regionversion_id, slave, mastername, arrayseparator, external_source,"
                + " external_inmem_query, external_nonmem_query, external_datasource, auto_refresh, auto_refresh_period"
                + " from @parameter where id = ?"), (rs, i) -> {
            MpParameter p = new MpParameter();
            p.setId(rs.getInt("id"));
            p.setName(d.getString(rs, "name"));
            p.setNullable(d.getBoolean(rs, "nullable"));
            p.setCacheable(d.getBoolean(rs, "cacheable"));
            p.setDistinct(d.getBoolean(rs, "distinct_flag"));
            p.setLastUpdate(d.getTimestamp(rs, "lastupdate"));
            int rvid = rs.getInt("regionversion_id");
            p.setRegionVersionId(rvid > 0 ? rvid : null);
            p.setSlave(d.getBoolean(rs, "slave"));
            p.setMasterName(rs.getString("mastername"));
            p.setExternalSource(d.getBoolean(rs, "external_source"));
            p.setExternalInMemQuery(rs.getString("external_inmem_query"));
            p.setExternalNonMemQuery(rs.getString("external_nonmem_query"));
            p.setExternalDataSource(rs.getString("external_datasource"));
            p.setAutoRefresh(d.getBoolean(rs, "auto_refresh"));
            p.setAutoRefreshPeriod(rs.getString("auto_refresh_period"));
            String separator = rs.getString("arrayseparator");
            return new LoadedParameter(p, StringUtils.isEmpty(separator) ? DEFAULT_ARRAY_SEPARATOR : separator.charAt(0));
        }, id);
        if (found.isEmpty()) {
            throw new HyperonRuntimeException("no parameter of id " + id);
        }
        LoadedParameter loaded = found.get(0);
        loadLevels(loaded);
        return loaded;
    }

    private void loadLevels(LoadedParameter loaded) {
        DialectTemplate d = dialect.get();
        MpParameter p = loaded.getParameter();
        int[] inputs = {0};
        jdbc.query(d.parse("select leveltype, $code, $type, levelcreator, $property, $matcher, reverse_matcher,"
                + " $union_flag, $array, $external from @parameterlevel"
                + " where parameter_id_in = ? or parameter_id_out = ? order by leveltype, orderno"), rs -> {
            boolean input = "input".equals(rs.getString("leveltype"));
            MpLevel level = new MpLevel();
            level.setName(d.getString(rs, "code"));
            level.setType(d.getString(rs, "type"));
            if (input) {
                String creator = rs.getString("levelcreator");
                level.setLevelCreator(StringUtils.isNotBlank(creator) ? creator : d.getString(rs, "property"));
                level.setMatcher(d.getString(rs, "matcher"));
                level.setReverseMatcher(d.getBoolean(rs, "reverse_matcher"));
                level.setMatchMode(d.getBoolean(rs, "union_flag") ? MatchMode.UNION : MatchMode.STANDARD);
                inputs[0]++;
            } else {
                level.setArray(d.getBoolean(rs, "array"));
                if (d.getBoolean(rs, "external")) {
                    loaded.getExternalLevels().add(p.getLevels().size());
                }
            }
            p.getLevels().add(level);
        }, p.getId(), p.getId());
        p.setInputLevels(inputs[0]);
    }

    /**
     * @return the parameter's rows, each the text of its levels; external values resolved
     */
    public List<String[]> loadEntries(LoadedParameter loaded) {
        MpParameter p = loaded.getParameter();
        int levelCount = p.getLevels().size();
        List<String[]> rows = new ArrayList<>();
        if (p.isExternalSource()) {
            DataSource ds = externalDataSources.get(p.getExternalDataSource());
            if (ds == null) {
                throw new HyperonRuntimeException("parameter " + p.getName() + ": unknown external data source "
                        + p.getExternalDataSource());
            }
            new JdbcTemplate(ds).query(p.getExternalInMemQuery(), rs -> {
                rows.add(helper.ensureLength(columns(rs), levelCount));
            });
        } else {
            jdbc.query(dialect.get().parse("select level1, level2, level3, level4, level5, level6, level7, level8"
                    + " from @parameterentry where parameter_id = ? order by id"), rs -> {
                rows.add(helper.ensureLength(helper.normalize(columns(rs)), levelCount));
            }, p.getId());
        }
        for (int levelIndex : loaded.getExternalLevels()) {
            List<org.tordetra.engine.core.parameter.ParameterEntry> entries = new ArrayList<>(rows.size());
            for (String[] row : rows) {
                entries.add(() -> row);
            }
            externalStorageDao.get().resolveExternalLevel(entries, levelIndex);
        }
        p.setEntriesCount(rows.size());
        p.setLoadedAt(new Date());
        return rows;
    }

    private static String[] columns(ResultSet rs) throws SQLException {
        String[] row = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = rs.getString(i + 1);
        }
        return row;
    }

    /**
     * @return the function of the id with its body, ready for its invoker
     * @throws HyperonRuntimeException when no function has the id
     */
    public Function loadFunction(int id) {
        DialectTemplate d = dialect.get();
        List<Function> found = jdbc.query(d.parse("select f.id, f.$name, f.$type, impl.id as iid, impl.args, impl.$body"
                + " from @function f inner join @functionimpl impl on f.implementation_id = impl.id where f.id = ?"), (rs, i) -> {
            int implId = rs.getInt("iid");
            String name = d.getString(rs, "name");
            String body = d.getString(rs, "body");
            String args = argumentNames(implId, rs.getString("args"));
            switch (FunctionType.of(d.getString(rs, "type"))) {
                case GROOVY:
                    return new MpGroovyFunction(id, implId, name, args, body);
                default:
                    return new MpRhinoFunction(id, implId, name, args, body);
            }
        }, id);
        if (found.isEmpty()) {
            throw new HyperonRuntimeException("no function of id " + id);
        }
        return found.get(0);
    }

    /**
     * @return the names of the declared formal arguments, comma separated; the stored argument
     *         list when none are declared
     */
    private String argumentNames(int implId, String args) {
        List<String> names = jdbc.queryForList(dialect.get().parse(
                "select $name from @functionformalargument where function_id = ? order by ordercolumn"), String.class, implId);
        return names.isEmpty() ? args : String.join(", ", names);
    }

    /**
     * A parameter definition as loaded, with what the engine needs beyond it.
     */
    public static class LoadedParameter {

        private final MpParameter parameter;
        private final char arraySeparator;
        private final List<Integer> externalLevels = new ArrayList<>();

        LoadedParameter(MpParameter parameter, char arraySeparator) {
            this.parameter = parameter;
            this.arraySeparator = arraySeparator;
        }

        public MpParameter getParameter() {
            return parameter;
        }

        public char getArraySeparator() {
            return arraySeparator;
        }

        /**
         * @return the indexes of the output levels whose values are held in external storage
         */
        public List<Integer> getExternalLevels() {
            return externalLevels;
        }
    }
}
