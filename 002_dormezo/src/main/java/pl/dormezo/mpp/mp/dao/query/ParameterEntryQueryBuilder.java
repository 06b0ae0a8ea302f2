/*
 * Produces SQL and JPQL strings for reading, inserting and deleting parameter entries, the rows
 * that hold up to eight level values for a parameter. Methods that take a binder register their
 * named arguments on it while building the text, so the returned string and that binder must be
 * used together. Filtering on level columns is delegated to the criteria and matrix filter
 * builders, and the three search statements share one joined base query restricted to non-archived
 * parameters.
 */
package pl.dormezo.mpp.mp.dao.query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryOrder;
import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

@Component
public class ParameterEntryQueryBuilder {

    private ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder;
    private MatrixFilterQueryBuilder matrixFilterQueryBuilder;
    private DialectTemplate dialectTemplate;
    private final MpHelper helper = new MpHelper();

    @Autowired
    public ParameterEntryQueryBuilder(ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder,
                                      MatrixFilterQueryBuilder matrixFilterQueryBuilder,
                                      DialectTemplate dialectTemplate) {
        this.criteriaQueryBuilder = criteriaQueryBuilder;
        this.matrixFilterQueryBuilder = matrixFilterQueryBuilder;
        this.dialectTemplate = dialectTemplate;
    }

    /**
     * Eleven positional arguments, bound in the column order listed: ID, LEVEL1 to LEVEL8,
     * PARAMETER_ID, SHA1CODE.
     */
    public String insertJdbcStatement() {
        return parse("insert into @parameterentry (ID, LEVEL1, LEVEL2, " +
                "LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, PARAMETER_ID, SHA1CODE) values (?,?,?,?,?,?,?,?,?,?,?)");
    }

    public String findLevelsByPeidJdbcStatement() {
        return parse("select LEVEL1, LEVEL2, LEVEL3, LEVEL4," +
                          " LEVEL5, LEVEL6, LEVEL7, LEVEL8 from @parameterentry where ID = ?");

    }

    /**
     * The order object's text is appended straight after the placeholder, so it supplies the whole
     * ordering clause.
     */
    public String findLevelsByPidJdbcStatement(ParameterEntryOrder order) {
        return parse("select ID, LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7," +
                " LEVEL8, SHA1CODE, PARAMETER_ID from @parameterentry where PARAMETER_ID = ?" + order);
    }

    /**
     * Builds JPQL over the ParameterEntry entity; a null filter leaves only the parameter
     * condition, otherwise the filter's own likeSearch flag picks like or equality conditions on
     * alias pe.
     */
    public String findParameterEntryByPidAndFilterOrderByFirst4LevelsAndIdJpaStatement(int paramId,
                                                                                   JpaBinder binder,
                                                                                   MatrixFilter filter) {
        StringBuilder sb = new StringBuilder();

        sb.append("select pe from ParameterEntry pe where pe.parameter.id = :pid");
        binder.set("pid", paramId);

        if (filter != null) {

            sb.append(matrixFilterQueryBuilder
                    .applyFilter(
                            filter,
                            "pe",
                            binder,
                            filter.isLikeSearch()));
        }

        // Results are sorted by levels one to four and then by id.
        ParameterEntryOrder order = new ParameterEntryOrder.ParameterEntryOrderBuilder()
                .byLevel(1)
                .byLevel(2)
                .byLevel(3)
                .byLevel(4)
                .byId()
                .build();
        sb.append(order.toString());

        return parse(sb.toString());
    }

    /**
     * The IN list gets entriesNumber placeholders, which must match the number of ids the caller
     * binds.
     */
    public String deleteByEntryIdJdbcStatement(int entriesNumber) {
        return parse("delete from @parameterentry where id in(" +
                        helper.createInListPattern(entriesNumber) +
                        ")");
    }

    public String findEntryWithFilterJdbcStatement(ParameterEntrySearchCriteria searchCriteria,
                                                   JdbcBinder binder) {
        // pid is bound before the criteria builder appends its conditions, all on the same binder.
        binder.set("pid", searchCriteria.getPid());

        return parse("SELECT ID, LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8," +
                " SHA1CODE, PARAMETER_ID from @parameterentry where PARAMETER_ID = :pid " +
                criteriaQueryBuilder.applyFilter(searchCriteria, null, binder));
    }

    /**
     * Historic entries are those of non-head parameters (head = 0). Only the base join goes
     * through parse; the clauses appended here use plain column names and named parameters.
     */
    public String findHistoricEntriesJdbcStatement(String searchValue, String parameterName, JdbcBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());
        sb.append("and par.head = 0 ");
        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }

        // The parentheses keep the OR chain over levels together; without them AND would bind
        // tighter and the archive, head and name filters would apply to the first level comparison
        // only.
        sb.append("and(").append(likeSearch ? getAllLevelsLike(searchValue, binder) : getAllLevelsEq(searchValue, binder))
                .append(")");
        return sb.toString();
    }

    public String findCurrentViewEntriesJdbcStatement(String searchValue, String parameterName, Integer workSessionId, JdbcBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());

        // Without a work session only head parameters are searched; with one, entries of that
        // session's parameters are included as well.
        if (workSessionId == null) {
            sb.append("and par.head = 1 ");
        } else {
            sb.append("and (par.head = 1 or par.worksessionid = :workSessionId) ");

        }
        binder.set("workSessionId", workSessionId);

        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }

        sb.append("and(").append(likeSearch ? getAllLevelsLike(searchValue, binder) : getAllLevelsEq(searchValue, binder))
                .append(")");
        return sb.toString();
    }

    /**
     * No head condition, so entries of both head and non-head non-archived parameters are
     * searched.
     */
    public String findAllEntriesJdbcStatement(String searchValue, String parameterName, JdbcBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());

        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }

        sb.append("and(").append(likeSearch ? getAllLevelsLike(searchValue, binder) : getAllLevelsEq(searchValue, binder))
                .append(")");
        return sb.toString();
    }

    /**
     * Ends with the archive condition so each caller can append clauses that start with and.
     */
    private String getInitialJoinQuery() {
        return parse("SELECT pe.id, pe.level1, pe.level2, pe.level3, pe.level4, pe.level5, pe.level6, pe.level7," +
                " pe.level8, par.id as parameter_id from @Parameterentry pe " +
                "inner join @parameter par on par.id = pe.parameter_id " +
                "where par.archive = 0 ");
    }


    private String addParameterNameClause(String parameterName, JdbcBinder binder) {
        binder.setLike("parameterName", parameterName);
        return "and par.name like :parameterName ";
    }

    /**
     * Levels one to seven are matched case-insensitively by equality, but level eight, which holds
     * the vararg values, is matched with like through a second binding, searchValueLvl8.
     */
    private String getAllLevelsEq(String searchValue, JdbcBinder binder) {
        binder.set("searchValue", searchValue);
        binder.setLike("searchValueLvl8", searchValue);
        return "lower(pe.level1) = lower(:searchValue) or lower(pe.level2) = lower(:searchValue) or " +
                "lower(pe.level3) = lower(:searchValue) or lower(pe.level4) = lower(:searchValue) or lower(pe.level5) = lower(:searchValue) or " +
                "lower(pe.level6) = lower(:searchValue) or lower(pe.level7) = lower(:searchValue) or " +
                "lower(pe.level8) like lower(:searchValueLvl8)";
    }

    /**
     * Every level, including eight, uses like with one shared binding; the leading tab only
     * separates it from the opening parenthesis.
     */
    private String getAllLevelsLike(String searchValue, JdbcBinder binder) {
        binder.setLike("searchValue", searchValue);
        return "\tlower(pe.level1) like lower(:searchValue) or lower(pe.level2) like lower(:searchValue) or " +
                "lower(pe.level3) like lower(:searchValue) or lower(pe.level4) like lower(:searchValue) or lower(pe.level5) like lower(:searchValue) or " +
                "lower(pe.level6) like lower(:searchValue) or lower(pe.level7) like lower(:searchValue) or lower(pe.level8) like lower(:searchValue) ";
    }

    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
