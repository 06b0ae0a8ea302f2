/*
 * Carries one output level of a parameter as JSON-mapped data, adding two independent flags, array
 * and external, to ExpParameterLevelDto.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON properties this class has no field for are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpOutputLevelDto extends ExpParameterLevelDto {
    //~ Instance fields ==================================================================================
    private boolean array;
    private boolean external;

    //~ Methods ==========================================================================================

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
}
