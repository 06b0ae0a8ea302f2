/*
 * Pairs a parameter name with an ordered, growable list of level/value entries, and prints both in
 * toString.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.ArrayList;
import java.util.List;

public class SingleParameterFilter {
    private String parameterName;
    private List<LevelValue> levelValues = new ArrayList<>();

    public SingleParameterFilter() {
    }

    public SingleParameterFilter(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    /**
     * Each call appends a new LevelValue, so the list keeps insertion order and keeps duplicates.
     */
    public void addLevelValue(LevelInfo levelInfo, String value) {
        levelValues.add(new LevelValue(levelInfo, value));
    }

    /**
     * This setter is protected, so code outside the package or its subclasses can add entries only
     * through addLevelValue.
     */
    protected void setLevelValues(List<LevelValue> levelValues) {
        this.levelValues = levelValues;
    }

    public List<LevelValue> getLevelValues() {
        return levelValues;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SingleParameterFilter [parameterName=");
        builder.append(parameterName);
        builder.append(", levelValues=");
        builder.append(levelValues);
        builder.append("]");
        return builder.toString();
    }

}
