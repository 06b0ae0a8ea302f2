/*
 * Holds a unique level code for a saved matrix filter. Jackson creates it only through the static
 * factory, and toString gives the bare code, so a LevelValue prints as code=value.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Identifies one level of a parameter matrix by its unique level code, the level code with the
 * input or output suffix that ParameterLevelsUtil.getUniqueLevelCode appends.
 */
public final class LevelInfo {

    private final String uniqueLevelCode;

    private LevelInfo(String uniqueLevelCode) {
        this.uniqueLevelCode = uniqueLevelCode;
    }

    @JsonCreator
    public static LevelInfo createUniqueLevelInfo(@JsonProperty("uniqueLevelCode") String uniqueLevelCode) {
        return new LevelInfo(uniqueLevelCode);
    }

    public String getUniqueLevelCode() {
        return uniqueLevelCode;
    }

    @Override
    public String toString() {
        return uniqueLevelCode;
    }
}
