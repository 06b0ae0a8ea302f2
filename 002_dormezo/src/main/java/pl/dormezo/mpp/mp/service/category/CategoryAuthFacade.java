/*
 * Declares checks that report which write right names the logged-in user lacks to modify a
 * parameter or function.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface CategoryAuthFacade {
    Set<String> getUserMissingRightsToModifyParameter(ParameterDto parDto);

    Set<String> getUserMissingRightsToModifyFunction(FunctionDto function);
}
