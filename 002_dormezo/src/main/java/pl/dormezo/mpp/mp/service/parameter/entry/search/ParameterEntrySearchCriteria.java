/*
 * Search criteria for parameter entries that add two flags to the level-to-value key of
 * AbstractParameterEntryCriteria: one for precise search and one for resolving externally stored
 * values. The three constructors match the parent's and build the key from a map, from an array,
 * or from other criteria. getNullLevelsIds and getVarargLevelValue read the inherited
 * matrixValuesHolder, and the precise flag is passed inverted to the holder's vararg lookup.
 * equals and hashCode extend the parent's versions with both flags.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.parameter.entry.util.criteria.AbstractParameterEntryCriteria;

public class ParameterEntrySearchCriteria extends AbstractParameterEntryCriteria {
    private boolean preciseSearch;
    private boolean resolveExternalStorageValues;

    public ParameterEntrySearchCriteria(Map<Integer, String> keyLevelsMapping, int pid, int parameterLevelsCount, boolean preciseSearch, boolean resolveExternalStorageValues) {
        super(keyLevelsMapping, pid, parameterLevelsCount);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }


    public ParameterEntrySearchCriteria(String[] key, int pid, int parameterLevelsCount, boolean preciseSearch, boolean resolveExternalStorageValues) {
        super(key, pid, parameterLevelsCount);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }

    public ParameterEntrySearchCriteria(AbstractParameterEntryCriteria otherCriteria, boolean preciseSearch, boolean resolveExternalStorageValues) {
        super(otherCriteria);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }


    public boolean isPreciseSearch() {
        return preciseSearch;
    }

    public boolean resolveExternalStorageValues() {
        return resolveExternalStorageValues;
    }

    /**
     * Collects the ids of levels whose value is null or an empty string, in the order getLevelsIds
     * iterates them; the LinkedHashSet keeps that order. For example, levels {0:"a", 1:"", 2:null}
     * give [1, 2].
     */
    public Set<Integer> getNullLevelsIds() {
        Set<Integer> nullLevelsIds = new LinkedHashSet<Integer>();
        for (Integer levelId : matrixValuesHolder.getLevelsIds()) {
            String levelValue = matrixValuesHolder.getValue(levelId);
            if (StringUtils.isEmpty(levelValue)) {
                nullLevelsIds.add(levelId);
            }
        }
        return nullLevelsIds;
    }

    public String getVarargLevelValue() {
        return matrixValuesHolder.getVarargValues(parameterLevelsCount, !preciseSearch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        ParameterEntrySearchCriteria that = (ParameterEntrySearchCriteria) o;

        // Two criteria with the same key but different flags are unequal, and hashCode matches
        // this by folding in each flag as 1 or 0.
        if (preciseSearch != that.preciseSearch) return false;
        return resolveExternalStorageValues == that.resolveExternalStorageValues;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (preciseSearch ? 1 : 0);
        result = 31 * result + (resolveExternalStorageValues ? 1 : 0);
        return result;
    }
}
