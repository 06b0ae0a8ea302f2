/*
 * Fills parameters with their input and output levels, for a list or a single parameter.
 */
package pl.dormezo.mpp.mp.service.parameter.level;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public interface ParameterLevelService {
    void populateParametersLevels(List<ParameterDto> parametersList);

    void populateParametersLevels(ParameterDto parameter);
}
