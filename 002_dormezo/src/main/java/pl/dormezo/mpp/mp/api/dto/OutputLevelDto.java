/*
 * Models one output level of a parameter, adding array and external flags to the base level data,
 * and defines copying, equality and hashing over those fields. The external flag also switches off
 * the string length validation the base class would otherwise report, and a nested Builder fills a
 * single instance through the setters.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Dto class represent mp output parameter level.
 * Level may have all properties from base class plus:
 * - array flag <br>
 * - external flag <br>
 *
 * @see ParameterLevelDto
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputLevelDto extends ParameterLevelDto {

    private boolean array;
    private boolean external;

    public OutputLevelDto() {
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Base fields go through copyTo before the two flags are set on the new level.
     */
    public OutputLevelDto copy() {
        OutputLevelDto dto = new OutputLevelDto();
        super.copyTo(dto);
        dto.setArray(array);
        dto.setExternal(external);
        return dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OutputLevelDto)) {
            return false;
        }

        OutputLevelDto that = (OutputLevelDto) o;
        // Compares id, newTmpId, code, label and type, then both flags; foreignKey is not
        // compared.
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
        //noinspection SimplifiableIfStatement
        if (this.array != that.array) {
            return false;
        }
        return this.external == that.external;
    }

    @Override
    public int hashCode() {
        // Only id and code feed the hash, both compared by equals, so equal levels share a hash;
        // id 5 with a null code gives 5*31 = 155.
        int result = getId();
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        return result;
    }

    /**
     * Returns true if super and level is not external.
     */
    @Override
    public boolean isStringLenghtValidation() {
        // An external level never gets length validation, whatever the base class decides; a
        // non-external level follows the base result.
        return super.isStringLenghtValidation() && !external;
    }

    /**
     * The builder keeps and returns one instance, so with* calls made after build still change the
     * returned level.
     */
    public static class Builder {
        final OutputLevelDto level = new OutputLevelDto();

        public Builder(int id, String code, String label, String type, String foreignKey) {
            level.setId(id);
            level.setType(type);
            level.setCode(code);
            level.setLabel(label);
            level.setForeignKey(foreignKey);
        }

        public Builder withArray(boolean array) {
            level.setArray(array);
            return this;
        }

        public Builder withExternal(boolean external) {
            level.setExternal(external);
            return this;
        }

        public OutputLevelDto build() {
            return level;
        }
    }

    @Override
    public String toString() {
        return "OutputLevelDto(super=" + super.toString() + ", array=" + isArray() + ", external=" + isExternal() + ")";
    }
}
