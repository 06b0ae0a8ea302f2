/*
 * Holds the values of a parameter's matrix levels, keyed by level index, and turns the levels from
 * index 7 upwards into one semicolon-separated pattern for vararg levels. Holders are built from a
 * map or from positional values. getVarargValues walks the vararg level ids, pads each gap with
 * "%;" wildcards, writes each value, optionally wrapped in % for like-search, and pads the tail up
 * to the parameter's last level. equals and hashCode depend only on the mapping.
 */
package pl.dormezo.mpp.mp.api.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.helper.MpHelper;

public class MatrixValuesHolder {

    /**
     * Level index to value; levels without a key are the ones the vararg pattern fills with %
     * wildcards.
     */
    private final Map<Integer, String> levelsMapping;

    /**
     * One MpHelper instance is shared by every holder.
     */
    private static MpHelper helper = new MpHelper();

    /**
     * The map is copied, so later changes to the caller's map do not reach this holder.
     */
    public MatrixValuesHolder(Map<Integer, String> levelsMapping) {
        this.levelsMapping = new HashMap<>(levelsMapping);
    }

    /**
     * Each value is stored under its position as the level index; with 8 or more values the array
     * first goes through MpHelper.normalize, and fewer values are stored as given.
     */
    public MatrixValuesHolder(String... levelsValues) {
        this.levelsMapping = new HashMap<>();
        String[] logicalLevels;

        if (levelsValues.length >= 8) {
            logicalLevels = helper.normalize(levelsValues);
        } else {
            logicalLevels = levelsValues;
        }

        for (int i = 0; i < logicalLevels.length; i++) {
            levelsMapping.put(i, logicalLevels[i]);
        }
    }

    public String getValue(int index) {
        return levelsMapping.get(index);
    }

    public Set<Integer> getLevelsIds() {
        // This is the map's live key set, so removing through it changes the holder.
        return levelsMapping.keySet();
    }

    public boolean containsLevel(int levelId) {
        return levelsMapping.containsKey(levelId);
    }

    /**
     * Builds a new mapping from the source's entries, so the copy equals the source but does not
     * share its map.
     */
    public static MatrixValuesHolder copy(MatrixValuesHolder source) {
        Map<Integer, String> copyLevelsMapping = new HashMap<>();

        for (Integer levelId : source.getLevelsIds()) {
            String value = source.getValue(levelId);
            copyLevelsMapping.put(levelId, value);
        }

        return new MatrixValuesHolder(copyLevelsMapping);
    }

    /**
     * Worked example: parameterLevelsCount 10, level 8 = "A", and no level 7 give "%;" for level
     * 7, "A;" for level 8 and a trailing "%" for level 9, so "%;A;%". With likeSearch it becomes
     * "%;%A%;%". With no vararg levels at all the result is "%;%;%". The gap counts assume the ids
     * are visited in ascending order.
     */
    public String getVarargValues(int parameterLevelsCount, boolean likeSearch) {
        Collection<Integer> varargLevelsIds = getVarargLevelIds();
        StringBuilder sb = new StringBuilder();
        // levels from index 7 upwards hold the varargs values
        int lastVirtualLevelId = 7;

        // Level 7 is the first vararg position; if it is absent, a wildcard stands in for it, and
        // the loop's gap count then starts from 7.
        if (!containsLevel(lastVirtualLevelId)) {
            sb.append("%;");
        }

        for (Integer levelId : varargLevelsIds) {
            //we use separator between last selected varargs level
            sb.append(addVarargsLevelSeparator(levelId - lastVirtualLevelId - 1));

            sb.append(resolveCurrentVarargsLevel(levelId, isLastLevel(levelId, parameterLevelsCount), likeSearch));
            lastVirtualLevelId = levelId;
        }

        //if last selected level is not last level we add appropriate number of separators
        if (!isLastLevel(lastVirtualLevelId, parameterLevelsCount)) {
            // The helper receives the last level index (the count minus 1), not the count itself.
            sb.append(addLevelSeparatorToCompleteVarargsLevelsCount(lastVirtualLevelId, parameterLevelsCount - 1));
        }

        return sb.toString();
    }

    /**
     * Includes level 7 itself, so a stored level 7 is written by the loop rather than replaced by
     * a wildcard.
     */
    private Collection<Integer> getVarargLevelIds() {
        List<Integer> levelIds = new ArrayList<>();
        int lastNormalLevelId = 7;

        for (Integer key : levelsMapping.keySet()) {
            if (key >= lastNormalLevelId) {
                levelIds.add(key);
            }
        }

        return levelIds;
    }

    private String addVarargsLevelSeparator(int separatorCount) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < separatorCount; i++) {
            sb.append("%;");
        }

        return sb.toString();
    }

    private String resolveCurrentVarargsLevel(int levelId, boolean lastLevel, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        String levelValue = levelsMapping.get(levelId);

        // Only non-empty values are wrapped in % for like-search; an empty value is written as it
        // is.
        if (!StringUtils.isEmpty(levelValue) && likeSearch) {
            sb.append("%").append(levelsMapping.get(levelId)).append("%");
        } else {
            sb.append(levelsMapping.get(levelId));
        }

        //condition prevent from putting separator at the end, in last level position
        if (!lastLevel) {
            sb.append(";");
        }

        return sb.toString();
    }

    /**
     * The last level index is the count minus 1; for example, with 10 levels it is index 9.
     */
    private boolean isLastLevel(int levelId, int parameterLevelCount) {
        return levelId == parameterLevelCount - 1;
    }

    /**
     * Adds one "%;" for every level strictly between the last written level and the final index,
     * then a bare "%" for the final level, so the pattern always ends in a wildcard without a
     * trailing separator.
     */
    private String addLevelSeparatorToCompleteVarargsLevelsCount(int lastVirtualLevelId, int parameterLevelsCount) {
        StringBuilder sb = new StringBuilder();

        sb.append(addVarargsLevelSeparator(parameterLevelsCount - lastVirtualLevelId - 1));
        sb.append("%");

        return sb.toString();
    }

    @Override
    public String toString() {
        return "MatrixValuesHolder{" + levelsMapping + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MatrixValuesHolder that = (MatrixValuesHolder) o;

        return levelsMapping.equals(that.levelsMapping);

    }

    @Override
    public int hashCode() {
        return levelsMapping.hashCode();
    }
}
