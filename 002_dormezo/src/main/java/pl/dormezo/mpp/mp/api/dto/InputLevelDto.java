/*
 * Models one input level of a parameter whose value comes from either a plain property or a level
 * creator, keeping three fields in step: source, property and levelCreator. setSource splits a
 * source into one of the other two, while setLevelCreator and setProperty push their value back
 * into source, so the last of these setters called decides getSource. copy, equals and hashCode
 * work on levelCreator and property rather than source.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Dto class represent mp input parameter level.
 * Level may have all properties from base class plus:
 * matcher, reverseMatcher <br>
 * union <br>
 * levelCreator - source starting with "$" <br>
 * property - any other source <br>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputLevelDto extends ParameterLevelDto {

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private String source;
    private boolean union;

    public InputLevelDto() {

    }

    public String getMatcher() {
        return matcher;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public String getLevelCreator() {
        return levelCreator;
    }

    /**
     * Derives source: "$x" is used unchanged, "name" becomes "$f name", while levelCreator keeps
     * the caller's form. Null leaves source as it was, and property is never cleared here.
     */
    public void setLevelCreator(String levelCreator) {
        this.levelCreator = levelCreator;
        if (levelCreator != null) {
            if (levelCreator.startsWith("$")) {
                source = levelCreator;
            } else {
                source = "$f " + levelCreator;
            }
        }
    }

    /**
     * Clears property and levelCreator first so at most one is set afterwards: "$f name" goes to
     * levelCreator, "price" to property, and null leaves all three null.
     */
    public void setSource(String source) {
        this.source = source;
        this.property = null;
        this.levelCreator = null;
        if (source != null) {
            if (source.startsWith("$")) {
                levelCreator = source;
            } else {
                property = source;
            }
        }
    }

    public String getProperty() {
        return property;
    }

    /**
     * A non-null property overwrites source but leaves levelCreator in place; null clears property
     * without touching source.
     */
    public void setProperty(String property) {
        this.property = property;
        if (property != null) {
            source = property;
        }
    }

    public boolean isUnion() {
        return union;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    public String getSource() {
        return source;
    }

    /**
     * Property wins: a level holding both a property and a level creator counts only as a property
     * source.
     */
    public boolean isSourceProperty() {
        return property != null;
    }

    public boolean isSourceLevelCreator() {
        return property == null && levelCreator != null;
    }

    public boolean isReverseMatcher() {
        return this.reverseMatcher;
    }

    public void setReverseMatcher(boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("InputLevel[").append(super.toString());
        if (levelCreator != null) {
            sb.append(", levelCreator=").append(levelCreator);
        }
        if (property != null) {
            sb.append(", property=").append(property);
        }
        if (matcher != null) {
            sb.append(", matcher=").append(matcher);
            sb.append(", reverseMatcher=").append(this.reverseMatcher);
        }
        if (union) {
            sb.append(", union");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Source is not copied but rebuilt by calling setLevelCreator and then setProperty, so a copy
     * with both set reports the property as its source, and one with only levelCreator "name"
     * reports "$f name".
     */
    public InputLevelDto copy() {
        InputLevelDto dto = new InputLevelDto();
        super.copyTo(dto);
        dto.setMatcher(this.matcher);
        dto.setReverseMatcher(this.reverseMatcher);
        dto.setLevelCreator(this.levelCreator);
        dto.setProperty(this.property);
        dto.setUnion(this.union);
        return dto;
    }

    /**
     * InputLevels are equal if id, newTmpId, code, label, type, levelCreator, matcher,
     * reverseMatcher, property and union are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InputLevelDto)) {
            return false;
        }

        InputLevelDto that = (InputLevelDto) o;
        // Neither source nor foreignKey is compared, so levels differing only there are equal.
        if (this.getId() != that.getId()) {
            return false;
        }
        if (this.getNewTmpId() != that.getNewTmpId()) {
            return false;
        }
        if (diff(getCode(), that.getCode())) {
            return false;
        }
        if (diff(getLabel(), that.getLabel())) {
            return false;
        }
        if (diff(getType(), that.getType())) {
            return false;
        }

        if (diff(levelCreator, that.levelCreator)) {
            return false;
        }
        if (diff(matcher, that.matcher)) {
            return false;
        }
        if (reverseMatcher != that.reverseMatcher) {
            return false;
        }
        if (diff(property, that.property)) {
            return false;
        }
        if (union != that.union) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only id, code, levelCreator and property, all of which equals also compares, so
        // equal levels hash alike; for id 2 with the three strings null the result is 2*31*31*31 =
        // 59582.
        int result = getId();
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        result = 31 * result + (levelCreator != null ? levelCreator.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        return result;
    }

    /**
     * Every with* call mutates the one level held by the Builder, and build returns that same
     * object, so calls made after build change a level already handed out. If both
     * withLevelCreator and withProperty are used, the later non-null call sets source.
     */
    public static class Builder {
        final InputLevelDto level = new InputLevelDto();

        public Builder(int id, String code, String label, String type, String foreignKey) {
            level.setId(id);
            level.setCode(code);
            level.setLabel(label);
            level.setType(type);
            level.setForeignKey(foreignKey);
        }

        public Builder withLevelCreator(String levelCreator) {
            level.setLevelCreator(levelCreator);
            return this;
        }

        public Builder withProperty(String prop) {
            level.setProperty(prop);
            return this;
        }

        public Builder withMatcher(String matcher) {
            level.setMatcher(matcher);
            return this;
        }

        public Builder withReverseMatcher(boolean reverseMatcher) {
            level.setReverseMatcher(reverseMatcher);
            return this;
        }

        public Builder withUnion(boolean union) {
            level.setUnion(union);
            return this;
        }

        public InputLevelDto build() {
            return level;
        }
    }
}
