/*
 * Base for criteria that select parameter entries by a key of level values: pid,
 * parameterLevelsCount and a MatrixValuesHolder that maps level ids to the values to match.
 * Subclasses read these through the protected fields. matches tests a row of strings against each
 * level in the key, using the level id as an index into the row. equals, hashCode and toString
 * cover pid, level count and holder.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.util.criteria;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.helper.MatrixValuesHolder;

public abstract class AbstractParameterEntryCriteria {
    protected int pid;
    protected int parameterLevelsCount;
    protected MatrixValuesHolder matrixValuesHolder;


    public AbstractParameterEntryCriteria(Map<Integer, String> keyLevelsMapping, int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(keyLevelsMapping);
    }

    public AbstractParameterEntryCriteria(String[] key, int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(key);
    }

    /**
     * The holder is taken through MatrixValuesHolder.copy instead of assigning the other
     * criteria's holder field directly.
     */
    public AbstractParameterEntryCriteria(AbstractParameterEntryCriteria otherCriteria) {
        this.pid = otherCriteria.pid;
        this.parameterLevelsCount = otherCriteria.parameterLevelsCount;
        this.matrixValuesHolder = MatrixValuesHolder.copy(otherCriteria.matrixValuesHolder);
    }

    public int getPid() {
        return pid;
    }


    public int getParameterLevelsCount() {
        return parameterLevelsCount;
    }

    public String getKeyValue(int index) {
        return matrixValuesHolder.getValue(index);
    }

    public Set<Integer> getLevelsIds() {
        return matrixValuesHolder.getLevelsIds();
    }

    public boolean containsLevel(int levelId) {
        return matrixValuesHolder.containsLevel(levelId);
    }

    /**
     * Returns true only if every key level is within the row and the row cell equals the key
     * value, so an empty key matches any row. For example, key {1:"x"} against row ["a","x"] is
     * true, but against ["x"] it is false because index 1 is out of range.
     */
    public boolean matches(String[] row) {
        int rowLength = row.length;
        Set<Integer> levelsIds = getLevelsIds();
        for (Integer levelId : levelsIds) {
            // Guards the array access: level id 3 needs a row of at least 4 cells.
            if (rowLength <= levelId) {
                return false;
            }
            String rowValue = row[levelId];
            String keyValue = matrixValuesHolder.getValue(levelId);
            if (!valueMatchesFilterValue(rowValue, keyValue)) {
                return false;
            }
        }
        return true;
    }

    private boolean valueMatchesFilterValue(String parameterValue, String filterValue) {
        // Exact, case-sensitive comparison that handles nulls: two nulls are equal, but null and
        // an empty string are not.
        return StringUtils.equals(parameterValue, filterValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact class check, an instance never equals an instance of a different
        // class, even when pid, level count and key are the same.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractParameterEntryCriteria that = (AbstractParameterEntryCriteria) o;

        if (pid != that.pid) return false;
        if (parameterLevelsCount != that.parameterLevelsCount) return false;
        return matrixValuesHolder != null ? matrixValuesHolder.equals(that.matrixValuesHolder) : that.matrixValuesHolder == null;

    }

    @Override
    public int hashCode() {
        int result = pid;
        result = 31 * result + parameterLevelsCount;
        result = 31 * result + (matrixValuesHolder != null ? matrixValuesHolder.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AbstractParameterEntryCriteria{" +
                "pid=" + pid +
                ", parameterLevelsCount=" + parameterLevelsCount +
                ", keyLevelsHolder=" + matrixValuesHolder +
                '}';
    }
}
