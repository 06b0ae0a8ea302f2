/*
 * Adds the function type and details texts to the shared listing row; Lombok generates a getter
 * and a setter for each.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

/**
 * One row of the function listing: the common columns plus the function type and its details.
 */
@Getter
@Setter
public class FunctionListingDto extends ParametrizationListingDto {

    private String type;
    private String details;
}
