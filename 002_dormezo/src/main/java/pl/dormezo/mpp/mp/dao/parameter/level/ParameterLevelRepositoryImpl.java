/*
 * Reads parameter levels over plain JDBC into a multimap keyed by parameter id, either the whole
 * level table or only the levels of given ids sent in batches. getLevels fills a reusable batch
 * list and passes each full batch and the remainder to fetchLevels, which binds the ids into a
 * two-part IN query and then clears the list. Both paths stream rows through
 * ParameterLevelRowHandler, which builds an input or output level DTO per row and appends it to
 * the multimap it was given.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterLevelRepositoryImpl
        extends JdbcDaoSupport
        implements ParameterLevelCustom {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final MpHelper helper = new MpHelper();

    /**
     * Taken from the static registry when the instance is built; every statement here, with its $
     * and @ marked names, is passed through its parse before use.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    /**
     * The qualifier selects the bean named dataSource; setDataSource hands it to JdbcDaoSupport,
     * and each createJdbcTemplate call reads it back.
     */
    @Autowired
    public ParameterLevelRepositoryImpl(@Qualifier("dataSource") DataSource dataSource) {
        setDataSource(dataSource);
    }

    @Override
    public Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds,
                                                       int batchSize) {
        // The guard keeps the whole id list from being rendered to a string unless trace logging
        // is on.
        if (log.isTraceEnabled()) {
            log.trace("fetching parameters:{} levels " +
                            "with batchSize:{}",
                    Arrays.toString(parametersIds.toArray()),
                    batchSize);
        }

        // Sizing hints only: one key per requested id and about four levels per key; the multimap
        // grows past them.
        final Multimap<Integer, ParameterLevelDto> multiMap = ArrayListMultimap.create(
                parametersIds.size(),
                4);


        List<Integer> parametersIdBatch = new ArrayList<>(batchSize);

        // fetchLevels clears this shared list after each query, so the size check fires again
        // every batchSize ids: ids 1..5 with batchSize 2 are queried as [1,2], [3,4], then [5]
        // below. A batchSize of zero never matches, so all ids go in the final call; empty input
        // runs no query and returns an empty multimap.
        for (Integer parametersId : parametersIds) {
            parametersIdBatch.add(parametersId);

            if (parametersIdBatch.size() == batchSize) {
                fetchLevels(multiMap, parametersIdBatch);
            }
        }

        if (!parametersIdBatch.isEmpty()) {
            fetchLevels(multiMap, parametersIdBatch);
        }
        return multiMap;
    }

    @Override
    public Multimap<Integer, ParameterLevelDto> getAllLevels() {
        long t = System.currentTimeMillis();

        // Grouping relies on ArrayListMultimap keeping insertion order per key, so each
        // parameter's levels keep the leveltype, orderno order of the query.
        Multimap<Integer, ParameterLevelDto> multi = ArrayListMultimap.create(1000, 4);

        String sql = dialect.parse(
                " select " +
                "   leveltype, id, parameter_id_in, parameter_id_out, $code, $label, $type, $foreignkey, " +
                "    levelcreator, $matcher, reverse_matcher, $property, $union_flag, $array, $external" +
                " from @parameterlevel " +
                " order by leveltype, orderno");

        JdbcTemplate template = createJdbcTemplate(2000);

        template.query(sql, new ParameterLevelRowHandler(multi));

        long time = System.currentTimeMillis() - t;
        log.debug("loaded parameter levels, size={}, time={}", multi.size(), time);

        return multi;
    }

    /**
     * Loads parameter levels for parameter ids batch
     * and puts them into arg listMultimap
     *
     * @param multiMap object for storing parameter levels data
     * mapped by parameter id
     * @param parametersIdBatch list of parameter ids to fetch
     */
    private void fetchLevels(Multimap<Integer, ParameterLevelDto> multiMap,
                             List<Integer> parametersIdBatch) {

        int batchSize = parametersIdBatch.size();
        // The array holds the batch twice: the first half fills the parameter_id_in list and the
        // second half the parameter_id_out list, so batch [7, 9] becomes [7, 9, 7, 9].
        Object[] parametersIdArray = new Object[2 * parametersIdBatch.size()];

        for (int i = 0; i < parametersIdBatch.size(); i++) {
            int id = parametersIdBatch.get(i);
            parametersIdArray[i] = id;
            parametersIdArray[i + batchSize] = id;
        }

        JdbcTemplate template = createJdbcTemplate(batchSize);
        String sql = prepareBatchSelectStatement(parametersIdBatch.size());
        ParameterLevelRowHandler rowHandler = new ParameterLevelRowHandler(multiMap);

        log.debug("fetching parameter levels with sql:{}", sql);
        template.query(sql, parametersIdArray, rowHandler);

        // Clearing here is what lets getLevels reuse the same list for the next batch; without it
        // the list would keep growing and later batches would repeat earlier ids.
        parametersIdBatch.clear();
    }

    /**
     * @param levelType string type 'input' - found in database
     * @return true if database string is 'input' false if 'output'
     */
    private boolean isInput(String levelType) {

        // A null level type fails here with NullPointerException; any value other than input or
        // output is rejected below.
        if (levelType.equals("input")) {
            return true;
        }
        if (levelType.equals("output")) {
            return false;
        }

        throw new HyperonRuntimeException(
                "Illegal level type found in database: " + levelType);
    }

    private JdbcTemplate createJdbcTemplate(int fetchSize) {
        JdbcTemplate template = new JdbcTemplate(getDataSource());
        template.setFetchSize(fetchSize);
        return template;
    }

    /**
     * Builds one statement with two IN lists sized to batchSize each, matching the doubled
     * argument array in fetchLevels; a row is returned when either column matches.
     */
    private String prepareBatchSelectStatement(int batchSize) {

        final StringBuilder sql = new StringBuilder();

        sql.append("select  leveltype, id, parameter_id_in, parameter_id_out, ");
        sql.append("$code, $label, $type, $foreignkey, ");
        sql.append("levelcreator, $matcher, reverse_matcher, $property, $union_flag, $array, $external " );
        sql.append("from @parameterlevel ");
        sql.append("where parameter_id_in in (");
        sql.append(helper.createInListPattern(batchSize));
        sql.append(")");

        sql.append("   or parameter_id_out in (");
        sql.append(helper.createInListPattern(batchSize));
        sql.append(")");

        sql.append("order by leveltype, orderno");

        return dialect.parse(sql.toString());
    }


    private class ParameterLevelRowHandler implements RowCallbackHandler {

        private Multimap<Integer, ParameterLevelDto> multimap;

        ParameterLevelRowHandler(Multimap<Integer, ParameterLevelDto> multimap) {
            this.multimap = multimap;
        }

        @Override
        public void processRow(ResultSet rs) throws SQLException {

            // The level type decides both which DTO is built and which column keys it: input
            // levels are filed under parameter_id_in, output levels under parameter_id_out. A NULL
            // in the chosen column reads as 0 from getInt.
            boolean input = isInput(rs.getString("leveltype"));

            int id = rs.getInt("id");

            int pid = input
                    ? rs.getInt("parameter_id_in")
                    : rs.getInt("parameter_id_out");

            String code = dialect.getStringIntern(rs, "code");
            String label = dialect.getStringIntern(rs, "label");
            String type = dialect.getString(rs, "type");
            String foreignKey = dialect.getString(rs, "foreignkey");

            ParameterLevelDto level;

            if (input) {

                String levelCreator = rs.getString("levelcreator");
                String matcher = dialect.getString(rs, "matcher");
                String property = dialect.getStringIntern(rs, "property");

                boolean union = dialect.getBoolean(rs, "union_flag");
                boolean reverseMatcher = dialect.getBoolean(rs, "reverse_matcher");


                level = new InputLevelDto.Builder(id, code, label, type, foreignKey)
                        .withLevelCreator(levelCreator)
                        .withMatcher(matcher)
                        .withReverseMatcher(reverseMatcher)
                        .withProperty(property)
                        .withUnion(union)
                        .build();

            } else {

                boolean array = dialect.getBoolean(rs, "array");
                boolean external = dialect.getBoolean(rs, "external");

                level = new OutputLevelDto.Builder(id, code, label, type, foreignKey)
                        .withArray(array)
                        .withExternal(external)
                        .build();
            }

            // Rows arrive sorted by leveltype then orderno, so for each parameter the multimap
            // lists input levels before output levels, each group in orderno order.
            multimap.put(pid, level);
        }

        public Multimap<Integer, ParameterLevelDto> getMultimap() {
            return multimap;
        }
    }
}
