/*
 * Carries one listing row from the service to the grid, with Lombok accessors for every field.
 * Equality and hash code ignore tags, region and both dates, so a row whose tags or modification
 * date changed still matches the earlier item.
 */
package pl.dormezo.mpp.ui.mp.parametrization.dto;

import java.time.LocalDate;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One row of the parameter or function listing. Rows are equal when id and code are, so a row
 * fetched again for another page or after a refresh is the same grid item and keeps its selection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"id", "code"})
public class ParametrizationListingDto {

    /**
     * Zero or below for an element not saved yet.
     */
    private int id;
    /**
     * False for an element changed in a work session and not published yet.
     */
    private boolean head;
    private String code;
    private String region;
    private Collection<String> tags;
    // The date and its text form are two separate fields; neither setter fills in the other.
    private LocalDate lastModified;
    private String lastModifiedAsString;
}
