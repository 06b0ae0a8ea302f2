/*
 * Holds one configuration setting, with Lombok-generated accessors and toString. Bean validation
 * limits area to 1–100 characters and paramCode to 1–200 characters. Equality and hashing use only
 * area and paramCode.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A system configuration setting as edited in the settings table. Two settings with the same area
 * and code are duplicates, so they are equal whatever their values.
 */
@Getter
@Setter
@ToString
public class ConfigParamsDto {

    private Integer id;

    /**
     * The messages are keys resolved by the validator; paramValue has no constraint and may be
     * null.
     */
    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 100, message = "{common.incorrectName}")
    private String area;

    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 200, message = "{common.incorrectCode}")
    private String paramCode;

    private String paramValue;

    private Date createdDate;

    private String modifiedBy;

    private Date modifiedDate;

    /**
     * Short text naming the setting, "area.code".
     */
    public String getInfo() {
        // With a null area or code the text reads "null", e.g. "null.timeout".
        return area + "." + paramCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConfigParamsDto that = (ConfigParamsDto) o;
        // The id, value and change fields are ignored here, so a stored setting and an edited copy
        // with a new value compare equal.
        return Objects.equals(area, that.area) && Objects.equals(paramCode, that.paramCode);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal settings land in the same hash bucket.
        return Objects.hash(area, paramCode);
    }
}
