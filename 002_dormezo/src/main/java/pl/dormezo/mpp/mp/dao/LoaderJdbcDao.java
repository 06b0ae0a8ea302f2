/*
 * Bulk-loads every non-archived parameter and function into DTOs with plain JDBC. Each public
 * getAll method first builds id-keyed lookups: regions, region versions, categories, and either
 * formal arguments or parameter levels. It then runs one main query whose row mapper attaches the
 * matching lookup entries to each DTO. The lookups must be complete before the main query runs,
 * because the row mappers only read from them. Nothing is cached, so every call reruns all the
 * queries.
 */
package pl.dormezo.mpp.mp.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.dao.category.CategoryManagementDao;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;
import pl.dormezo.mpp.mp.service.converter.CategoryConverter;
import pl.dormezo.mpp.mp.service.converter.RegionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;

@Repository
public class LoaderJdbcDao extends JdbcDaoSupport {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Fetched once from DialectRegistry when the DAO is created. It parses the SQL text and reads
     * typed columns in all the loaders.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    /**
     * Converters from domain entities to DTOs, used by the map builders below.
     */
    private final RegionConverter regionConverter = new RegionConverter();
    private final RegionVersionConverter regionVersionConverter = new RegionVersionConverter();
    private final CategoryConverter categoryConverter = new CategoryConverter();

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private RegionDao regionDao;

    @Autowired
    private CategoryManagementDao categoryDao;

    @Autowired
    private ParameterLevelRepository parameterLevelRepository;

    /**
     * Fetch size for the shared template returned by getJdbcTemplate, which the two category link
     * queries use. The main queries instead use their own templates from jdbc(int).
     */
    private static final int FETCH_SIZE = 200;

    /*#################################################################
                              Public Methods
      *##############################################################*/
    @Autowired
    public LoaderJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
        // Setting the data source makes JdbcDaoSupport create its shared JdbcTemplate and then
        // call initTemplateConfig, so FETCH_SIZE takes effect here.
        setDataSource(dataSource);
    }

    /**
     * Keys each region version DTO by its id; if two had the same id, the later one would replace
     * the earlier.
     */
    public Map<Integer, RegionVersionDto> getAllRegionVersions() {
        Map<Integer, RegionVersionDto> map = new HashMap<>();
        for (RegionVersion rv: regionVersionDao.findAll()) {
            RegionVersionDto dto = regionVersionConverter.toDto(rv);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    /**
     * Region DTOs by id. The parameter and function mappers reach a region through the regionId of
     * a region version.
     */
    public Map<Integer, RegionDto> getAllRegions() {
        Map<Integer, RegionDto> map = new HashMap<>();
        for (Region r: regionDao.findAll()) {
            RegionDto dto = regionConverter.toDto(r);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    /**
     * Category DTOs by id, rebuilt on every call by each of the two category link loaders.
     */
    public Map<Integer, CategoryDto> getAllCategories() {
        Map<Integer, CategoryDto> map = new HashMap<>();
        for (Category category : categoryDao.findAll()) {
            CategoryDto dto = categoryConverter.toDto(category);
            map.put(dto.getId(), dto);
        }
        return map;
    }

    /**
     * All four lookups are finished before getAllLiveFunctions runs, since its row mapper only
     * reads them.
     */
    public List<FunctionDto> getAllFunctions() {
        Map<Integer, RegionDto> regions = getAllRegions();
        Map<Integer, RegionVersionDto> regionVersions = getAllRegionVersions();
        Multimap<Integer, FunctionFormalArgumentDto> arguments = getAllFormalArguments();
        Multimap<Integer, CategoryDto> categories = getFunctionCategories();
        return getAllLiveFunctions(arguments, categories, regionVersions, regions);
    }

    /**
     * Same pattern as getAllFunctions, with parameter levels in place of formal arguments.
     */
    public List<ParameterDto> getAllParameters() {
        Map<Integer, RegionDto> regions = getAllRegions();
        Map<Integer, RegionVersionDto> regionVersions = getAllRegionVersions();
        Multimap<Integer, ParameterLevelDto> levels = getAllParameterLevels();
        Multimap<Integer, CategoryDto> categories = getParameterCategories();
        return getAllLiveParameters(levels, categories, regionVersions, regions);
    }

    /*#################################################################

                           Private Methods

      *##############################################################*/

    private Multimap<Integer, ParameterLevelDto> getAllParameterLevels() {
        // Levels keyed by parameter id, the key that getAllLiveParameters looks them up with.
        return parameterLevelRepository.getAllLevels();
    }

    private Multimap<Integer, FunctionFormalArgumentDto> getAllFormalArguments() {
        long t = System.currentTimeMillis();
        // Initial capacity for about 1000 keys with one value each; ArrayListMultimap grows past
        // that as needed.
        Multimap<Integer, FunctionFormalArgumentDto> multi = ArrayListMultimap.create(1000, 1);
        // Rows are sorted by function_id then ordercolumn, and ArrayListMultimap keeps insertion
        // order per key, so each key's list is in argument order. The map is keyed by function_id,
        // which getAllLiveFunctions looks up with the implementation id.
        String sql = dialect.parse(" select function_id, id, datatype, $name, $class from @functionformalargument order by function_id, ordercolumn ");
        // A separate template that fetches 2000 rows per round trip.
        jdbc(2000).query(sql, (rs) -> {
            int implId = rs.getInt("function_id");
            FunctionFormalArgumentDto dto = new FunctionFormalArgumentDto(
                    dialect.getEnum(rs, "datatype", FunctionArgumentDataType.class),
                    dialect.getString(rs, "name")
            );
            dto.setId(rs.getInt("id"));
            dto.setSpecifiedClassCanonicalName(dialect.getStringIntern(rs, "class"));
            multi.put(implId, dto);
        });
        long time = System.currentTimeMillis() - t;
        log.debug("loaded function argument definitions, size={}, time={}", multi.size(), time);
        return multi;
    }

    private Multimap<Integer, CategoryDto> getFunctionCategories() {
        long t = System.currentTimeMillis();

        Map<Integer, CategoryDto> categories = getAllCategories();
        Multimap<Integer, CategoryDto> multi = ArrayListMultimap.create();
        // Each link row adds one category to that function's list, so a function with three link
        // rows gets three entries. A category id missing from the category map adds null to the
        // list.
        String sql = dialect.parse("select functions_id, categories_id from @function_category");
        // Uses the shared template, so FETCH_SIZE applies to this query.
        getJdbcTemplate().query(sql, (rs) -> {
            int fid = rs.getInt("functions_id");
            int cid = rs.getInt("categories_id");
            multi.put(fid, categories.get(cid));
        });
        long time = System.currentTimeMillis() - t;
        log.debug("loaded function categories, size={}, time={}", multi.size(), time);
        return multi;
    }

    private Multimap<Integer, CategoryDto> getParameterCategories() {
        long t = System.currentTimeMillis();

        Map<Integer, CategoryDto> categories = getAllCategories();
        Multimap<Integer, CategoryDto> multi = ArrayListMultimap.create();
        // Same as getFunctionCategories, but for the parameter link table.
        String sql = dialect.parse("select parameters_id, categories_id from @parameter_category");
        getJdbcTemplate().query(sql, (rs) -> {
            int pid = rs.getInt("parameters_id");
            int cid = rs.getInt("categories_id");
            multi.put(pid, categories.get(cid));
        });
        long time = System.currentTimeMillis() - t;
        log.debug("loaded parameter categories, size={}, time={}", multi.size(), time);
        return multi;
    }

    private List<ParameterDto> getAllLiveParameters(Multimap<Integer, ParameterLevelDto> levels,
                                                    Multimap<Integer, CategoryDto> categories,
                                                    Map<Integer, RegionVersionDto> regionVersions,
                                                    Map<Integer, RegionDto> regions) {
        long t = System.currentTimeMillis();
        // Only rows with archive 0 are read, which is why every DTO below gets archive set to
        // false.
        String sql = dialect.parse(" select " +
                "   id, $name, $label, description, $head, lastupdate, $cacheable, $nullable, $sort," +
                "    worksessionid, regionversion_id, slave, mastername, distinct_flag," +
                "    external_source, external_inmem_query, external_nonmem_query, external_datasource," +
                "   auto_refresh, auto_refresh_period" +
                " from @parameter where $archive = 0");
        // Own template with a fetch size of 1000 rows.
        List<ParameterDto> result = jdbc(1000).query(sql, (rs, rowNum) -> {
            int id = rs.getInt("id");
            String name = dialect.getStringIntern(rs, "name");
            String label = dialect.getStringIntern(rs, "label");
            String desc = dialect.getStringIntern(rs, "description");
            boolean head = dialect.getBoolean(rs, "head");
            Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
            boolean cacheable = dialect.getBoolean(rs, "cacheable");
            boolean nullable = dialect.getBoolean(rs, "nullable");
            String sort = dialect.getString(rs, "sort");
            int sid = rs.getInt("worksessionid");
            int rvid = rs.getInt("regionversion_id");
            boolean slave = dialect.getBoolean(rs, "slave");
            String masterName = dialect.getStringIntern(rs, "mastername");
            boolean distinct = dialect.getBoolean(rs, "distinct_flag");
            boolean extSource = dialect.getBoolean(rs, "external_source");
            boolean autoRefresh = dialect.getBoolean(rs, "auto_refresh");
            // Read with plain rs.getString rather than through the dialect, unlike the other text
            // columns.
            String autoRefreshPeriod = rs.getString("auto_refresh_period");

            ParameterDto p = new ParameterDto(id, name, sid);
            p.setLabel(label);
            p.setDescription(desc);
            p.setHead(head);
            p.setLastUpdate(lastupdate);
            p.setCacheable(cacheable);
            p.setNullable(nullable);
            p.setSort(sort);
            p.setArchive(false);
            p.setSlave(slave);
            p.setMasterName(masterName);
            p.setDistinct(distinct);
            p.setExternalSource(extSource);
            // The three external columns are read only when the external flag is set; otherwise
            // they are left unset on the DTO.
            if (extSource) {
                p.setExternalInMemQuery(rs.getString("external_inmem_query"));
                p.setExternalNonMemQuery(rs.getString("external_nonmem_query"));
                p.setExternalDataSource(rs.getString("external_datasource"));
            }
            p.setAutoRefresh(autoRefresh);
            p.setAutoRefreshPeriod(autoRefreshPeriod);
            // getInt returns 0 for SQL NULL, so an rvid of 0 means no region version. For example,
            // an rvid of 7 attaches region version 7 and then the region named by that version's
            // regionId.
            if (rvid > 0) {
                RegionVersionDto rv = regionVersions.get(rvid);
                p.setRegionVersion(rv);
                p.setRegion(regions.get(rv.getRegionId()));
            }

            // Multimap.get returns an empty collection for an id with no links, so such a
            // parameter gets no categories.
            for (CategoryDto cat: categories.get(id)) {
                p.addCategory(cat);
            }

            // Each level is sorted by its runtime type: an InputLevelDto becomes an input level,
            // an OutputLevelDto becomes an output level, and a level of neither type is skipped.
            for (ParameterLevelDto level: levels.get(id)) {
                if (level instanceof InputLevelDto) {
                    p.addInputLevel((InputLevelDto) level);
                }
                if (level instanceof OutputLevelDto) {
                    p.addOutputLevel((OutputLevelDto)level);
                }
            }

            return p;
        });
        long time = System.currentTimeMillis() - t;
        log.debug("loaded full parameters, size={}, time={}", result.size(), time);
        return result;
    }

    private List<FunctionDto> getAllLiveFunctions(Multimap<Integer, FunctionFormalArgumentDto> argsMap,
                                                  Multimap<Integer, CategoryDto> categories,
                                                  Map<Integer, RegionVersionDto> regionVersionMap,
                                                  Map<Integer, RegionDto> regionMap) {
        long t = System.currentTimeMillis();
        // Oracle-specific hint text from the dialect, placed directly after select.
        String hint = dialect.getOracleHint("use_nl(f,impl)");
        // Because of the inner join, a function whose implementation_id has no matching
        // functionimpl row is left out of the result.
        String sql = dialect.parse(" select " + hint +
                "   f.id as fid, f.$name as fname, f.head, f.$type, f.worksessionid, f.regionversion_id, f.lastupdate," +
                "    impl.id as iid, impl.args, impl.$body" +
                "  from @function f" +
                "    inner join @functionimpl impl on f.implementation_id = impl.id" +
                "  where f.$archive = 0");

        // Own template with a fetch size of 100 rows, smaller than the other loaders use.
        List<FunctionDto> result = jdbc(100).query(sql, (rs, rowNum) ->  {
            int fid = rs.getInt("fid");
            String fname = dialect.getString(rs, "fname");
            boolean head = rs.getBoolean("head");
            String type = dialect.getString(rs, "type");
            int sid = rs.getInt("worksessionid");
            int rvid = rs.getInt("regionversion_id");
            Date lastupdate = dialect.getTimestamp(rs, "lastupdate");
            int implId = rs.getInt("iid");
            String args = rs.getString("args");
            String body = rs.getString("body");

            FunctionDto f = new FunctionDto(fid, fname, type);
            f.setHead(head);
            f.setSessionId(sid);
            f.setLastUpdate(lastupdate);
            f.setArchive(false);
            // As with parameters, a region version id of 0 (SQL NULL) leaves the region version
            // and region unset.
            if (rvid > 0) {
                RegionVersionDto rv = regionVersionMap.get(rvid);
                f.setRegionVersion(rv);
                f.setRegion(regionMap.get(rv.getRegionId()));
            }
            // FunctionType.of turns the type column into the enum. FunctionFactory then builds the
            // implementation from the formal arguments stored under implId if there are any, and
            // from the raw args text otherwise.
            FunctionImplDto impl = FunctionFactory.createFunction(FunctionType.of(type), fname, implId, body, args, argsMap.get(implId));
            f.setImpl(impl);

            for (CategoryDto cat: categories.get(fid)) {
                f.addCategory(cat);
            }
            return f;
        });
        long time = System.currentTimeMillis() - t;
        log.debug("loaded full functions, size={}, time={}", result.size(), time);
        return result;
    }

    @Override
    protected void initTemplateConfig() {
        getJdbcTemplate().setFetchSize(FETCH_SIZE);
    }

    /**
     * Builds a new JdbcTemplate on the same data source, so a query can use its own fetch size
     * without changing the shared template.
     */
    private JdbcTemplate jdbc(int fetchSize) {
        JdbcTemplate jt = new JdbcTemplate(getDataSource());
        jt.setFetchSize(fetchSize);
        return jt;
    }
}
