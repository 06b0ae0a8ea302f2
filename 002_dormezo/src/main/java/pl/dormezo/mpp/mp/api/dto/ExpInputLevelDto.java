/*
 * Carries one input level of a parameter as JSON-mapped data: a matcher with its reverse flag, a
 * level creator, a property and a union flag, on top of what ExpParameterLevelDto holds. Unlike
 * InputLevelDto, each setter here stores its value alone, so levelCreator and property never
 * affect each other and there is no derived source.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpInputLevelDto extends ExpParameterLevelDto {
    //~ Instance fields ==================================================================================
    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private boolean union;

    //~ Methods ==========================================================================================

    public String getMatcher() {
        return matcher;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public String getLevelCreator() {
        return levelCreator;
    }

    public void setLevelCreator(String levelCreator) {
        this.levelCreator = levelCreator;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public boolean isUnion() {
        return union;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    public boolean isReverseMatcher() {
        return reverseMatcher;
    }

    public void setReverseMatcher(boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }
}
