package pl.dormezo.mpp.mp.dao.parameter.level;

import com.google.common.collect.Multimap;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

/**
 * Custom queries mixed into ParameterLevelRepository. Results are keyed by the id of the parameter
 * that owns each level, and one id can map to many levels.
 */
public interface ParameterLevelCustom {

    /**
     * This method gets parameter levels for parameters specified by list of param ids.
     * It ensures that possibly big list of ids will be split into smaller
     * lists and send to DB in batches.
     *
     * @param parametersIds list of parameter ids for which should parameter
     *                      levels be returned
     * @param batchSize size of batched send to DB
     * @return ParameterLevels mapped by parameter ids
     */
    Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds, int batchSize);


    /**
     * Loads all parameter levels from database.
     *
     * @return parameter levels mapped to parameter ids
     */
    Multimap<Integer, ParameterLevelDto> getAllLevels();

}
