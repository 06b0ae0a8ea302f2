/*
 * Holds a profile code and description with a used flag, with Lombok-generated accessors and
 * toString. Validation limits code to 1–30 characters.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A profile, with the flag telling whether anything (a not archived element, type or region)
 * belongs to it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class DomainProfileDto {

    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 30, message = "{common.incorrectCode}")
    private String code;

    private String description;

    private boolean used;

    /**
     * Built by the profile query: the profile is used when the count of its not archived elements,
     * types and regions is positive.
     */
    public DomainProfileDto(String code, String description, Long usages) {
        this.code = code;
        this.description = description;
        // A null count counts as unused; for example usages 0 gives false and usages 3 gives true.
        this.used = usages != null && usages > 0;
    }
}
