/*
 * Bean filled by univocity-parsers: each annotated field takes the column whose header matches its
 * field name, and the three date columns are parsed with one fixed pattern.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.Date;

import com.univocity.parsers.annotations.Format;
import com.univocity.parsers.annotations.Parsed;

import lombok.Data;

/**
 * One row of a region's schedule file {@code schedule_<region>.csv}: from validFrom the version
 * number is in force, editable until editableTo. Columns are matched by header name.
 */
@Data
public class RegionScheduleModel {
    /**
     * Dates use 24-hour time with seconds; the one pattern applies to validFrom, validTo and
     * editableTo alike.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Parsed(field = "number")
    private String number;
    @Parsed(field = "description")
    private String description;
    @Parsed(field = "validFrom")
    @Format(formats = DATE_FORMAT)
    private Date validFrom;
    @Parsed(field = "validTo")
    @Format(formats = DATE_FORMAT)
    private Date validTo;
    @Parsed(field = "editableTo")
    @Format(formats = DATE_FORMAT)
    private Date editableTo;
}
