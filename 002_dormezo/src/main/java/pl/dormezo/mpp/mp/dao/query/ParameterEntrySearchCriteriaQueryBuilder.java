/*
 * Builds the WHERE-clause fragment for a parameter-entry search. It splits the requested level ids
 * into ordinary and trailing levels, then appends one condition per ordinary level, followed by a
 * single condition for the trailing levels. When a JdbcBinder is given, values are registered on
 * it in the same order the conditions are appended. Without a binder, the inherited condition
 * builders are told that no binder is present.
 */
package pl.dormezo.mpp.mp.dao.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

@Component
public class ParameterEntrySearchCriteriaQueryBuilder extends AbstractMatrixQueryHelper {

    /**
     * Builds the fragment with no table alias and no binder, so no values are registered anywhere.
     */
    public String applyFilter(ParameterEntrySearchCriteria searchCriteria) {
        return applyFilter(searchCriteria, null, null);
    }

    public String applyFilter(ParameterEntrySearchCriteria searchCriteria, String tableAlias, JdbcBinder binder) {
        StringBuilder sb = new StringBuilder();
        // A precise search builds equality conditions for ordinary levels, and any other search
        // builds like conditions. The trailing-level condition is a like condition in both cases.
        boolean likeSearch = !searchCriteria.isPreciseSearch();
        LevelIdsHolder levelIdsHolder = splitLevelsIds(searchCriteria.getLevelsIds());

        if (!levelIdsHolder.normalLevelsIds.isEmpty()) {
            sb.append(resolveNormalLevels(levelIdsHolder.normalLevelsIds, searchCriteria, tableAlias, binder, likeSearch));
        }
        if (!levelIdsHolder.lastLevelIds.isEmpty()) {
            sb.append(resolveLastLevelVarargStatement(searchCriteria, tableAlias, binder));
        }

        return sb.toString();
    }

    /**
     * Ids below 7 are ordinary levels, and 7 and above are trailing. For example, [0, 3, 7, 9]
     * yields ordinary [0, 3] and trailing [7, 9]. A null id fails on unboxing.
     */
    private LevelIdsHolder splitLevelsIds(Collection<Integer> searchCriteriaLevels) {
        List<Integer> normalLevelIds = new ArrayList<>();
        List<Integer> lastLevelIds = new ArrayList<>();

        for (Integer searchCriteriaLevelId : searchCriteriaLevels) {
            if (searchCriteriaLevelId < 7) {
                normalLevelIds.add(searchCriteriaLevelId);
            } else {
                lastLevelIds.add(searchCriteriaLevelId);
            }
        }

        return new LevelIdsHolder(normalLevelIds, lastLevelIds);
    }

    /**
     * Each id is shifted by one before reaching the binding and condition builders, so id 0 is
     * handled as level 1. Levels in the null set get a null condition and no bound value. For ids
     * [0, 3] with null set {3}, only level 1 is bound, and level 4 is built as a null condition.
     */
    private String resolveNormalLevels(List<Integer> levelsIds, ParameterEntrySearchCriteria searchCriteria, String tableAlias, JdbcBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();

        for (Integer levelId : levelsIds) {
            boolean nullValue = searchCriteria.getNullLevelsIds().contains(levelId);

            if (binder != null && !nullValue) {
                setBinding(searchCriteria.getKeyValue(levelId), levelId + 1, binder, likeSearch);
            }
            sb.append(resolveNormalLevel(levelId + 1, tableAlias, binder, likeSearch, nullValue));
        }

        return sb.toString();
    }

    private String resolveNormalLevel(int levelId, String tableAlias, JdbcBinder binder, boolean likeSearch, boolean nullValue) {
        return likeSearch ?
                buildLevelConditionLike(levelId, tableAlias, binder != null, nullValue) :
                buildLevelConditionEqual(levelId, tableAlias, binder != null, nullValue);
    }

    /**
     * Produces one condition at level 8 however many trailing ids were requested, and binds the
     * vararg value once.
     */
    private String resolveLastLevelVarargStatement(ParameterEntrySearchCriteria searchCriteria, String tableAlias, JdbcBinder binder) {
        if (binder != null) {
            setVarargBinding(searchCriteria.getVarargLevelValue(), binder);
        }

        return buildLevelConditionLike(8, tableAlias, binder != null, false);
    }

    private class LevelIdsHolder {
        List<Integer> normalLevelsIds;
        List<Integer> lastLevelIds;

        LevelIdsHolder(List<Integer> normalLevelsIds, List<Integer> lastLevelIds) {
            this.normalLevelsIds = normalLevelsIds;
            this.lastLevelIds = lastLevelIds;
        }
    }
}
