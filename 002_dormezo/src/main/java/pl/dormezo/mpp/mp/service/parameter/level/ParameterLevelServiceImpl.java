/*
 * Loads the levels of parameters in a single repository call and attaches them in place to the
 * given ParameterDto objects. The ids of all parameters are collected first, and the repository
 * returns levels grouped by parameter id in a Multimap. Each level is then added as an input or
 * output level according to its runtime type. The single-parameter method wraps its argument in a
 * one-element list and reuses the list path.
 */
package pl.dormezo.mpp.mp.service.parameter.level;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.dao.parameter.level.ParameterLevelRepository;

@Service
public class ParameterLevelServiceImpl implements ParameterLevelService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Passed unchanged to the repository with the level query.
     */
    private final int FETCH_SIZE = 200;

    private ParameterLevelRepository parameterLevelRepository;

    @Autowired
    public ParameterLevelServiceImpl(ParameterLevelRepository parameterLevelRepository) {
        this.parameterLevelRepository = parameterLevelRepository;
    }


    @Override
    public void populateParametersLevels(List<ParameterDto> parametersList) {
        List<Integer> parametersIds = buildParametersIdsList(parametersList);
        log.debug("populating levels in parameters:{}", Arrays.toString(parametersIds.toArray()));
        Multimap<Integer, ParameterLevelDto> multiMap = parameterLevelRepository.getLevels(parametersIds, FETCH_SIZE);
        for (ParameterDto parameter : parametersList) {
            // Guava's Multimap.get returns an empty collection for an id with no levels, so such
            // parameters are left unchanged.
            for (ParameterLevelDto level : multiMap.get(parameter.getId())){
                if (level instanceof InputLevelDto) {
                    parameter.addInputLevel((InputLevelDto) level);
                }
                // This is a separate if rather than else-if, so a level matching both types would
                // be added to both lists, while a level of neither type is skipped.
                if (level instanceof OutputLevelDto) {
                    parameter.addOutputLevel((OutputLevelDto) level);
                }
            }
        }
    }

    @Override
    public void populateParametersLevels(ParameterDto parameter) {
        populateParametersLevels(Collections.singletonList(parameter));
    }

    private List<Integer> buildParametersIdsList(List<ParameterDto> parametersList) {
        List<Integer> parametersIds = new ArrayList<Integer>(parametersList.size());
        for (ParameterDto parameterDto : parametersList) {
            parametersIds.add(parameterDto.getId());
        }
        return parametersIds;
    }
}
