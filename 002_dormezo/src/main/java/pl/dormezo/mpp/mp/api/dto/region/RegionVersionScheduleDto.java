/*
 * Holds one schedule entry, with Lombok-generated accessors and toString. No field is checked or
 * derived here, so ordering and gaps between entries are up to whoever fills it.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of a region's schedule: from validFrom the version regionVersionId (number,
 * description) is in force, and it can be edited until editableTo. validTo is the start of the
 * next entry, when known.
 */
@Getter
@Setter
@ToString
public class RegionVersionScheduleDto {

    private Integer id;

    private Integer regionVersionId;

    private String number;

    private String description;

    private Date validFrom;

    private Date validTo;

    private Date editableTo;
}
