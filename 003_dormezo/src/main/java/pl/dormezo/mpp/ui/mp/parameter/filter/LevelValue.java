/*
 * Pairs a matrix level with its filter text so it can be saved in a single-parameter filter.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The filter text typed for one level of a parameter matrix. The value is kept as text, because
 * the matrix header filters it is restored into are text fields.
 */
public final class LevelValue {

    private final LevelInfo levelInfo;
    private final String value;

    @JsonCreator
    public LevelValue(@JsonProperty("levelInfo") LevelInfo levelInfo, @JsonProperty("value") Object value) {
        this.levelInfo = levelInfo;
        // Any value becomes text through toString: an Integer 5 is stored as "5", a JSON number
        // read back becomes text too, and null stays null.
        this.value = value == null ? null : value.toString();
    }

    public LevelInfo getLevelInfo() {
        return levelInfo;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return levelInfo + "=" + value;
    }
}
