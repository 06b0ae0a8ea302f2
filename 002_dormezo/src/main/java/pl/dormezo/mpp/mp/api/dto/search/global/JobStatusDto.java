/*
 * Holds a job status and its description. Both fields are final and set only through the
 * all-arguments constructor, in declaration order.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * State of the search job of one category with the text explaining it, kept with a historic
 * search.
 */
@Getter
@ToString
@AllArgsConstructor
public class JobStatusDto {

    private final JobStatus jobStatus;

    private final String description;
}
