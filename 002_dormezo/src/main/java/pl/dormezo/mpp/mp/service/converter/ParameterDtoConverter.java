/*
 * Builds a runtime parameter from a parameter dto, in one direction only. Input and output levels
 * go into one level list through MpLevelConverter, and the dto's input level count is stored
 * alongside them.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.List;

import org.tordetra.engine.core.parameter.Level;

import pl.dormezo.hyperon.runtime.model.MpParameter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterDtoConverter extends AbstractModelConverter<MpParameter, ParameterDto> {
    private MpLevelConverter mpLevelConverter = new MpLevelConverter();

    @Override
    public MpParameter toModel(ParameterDto dto) {
        MpParameter mpParameter = new MpParameter();
        mpParameter.setId(dto.getId());
        mpParameter.setName(dto.getName());

        // Levels are added straight into the list returned by getLevels, in the order getAllLevels
        // yields them.
        List<Level> levels = mpParameter.getLevels();
        for (ParameterLevelDto levelDto : dto.getAllLevels()) {
            levels.add(mpLevelConverter.toModel(levelDto));
        }
        mpParameter.setInputLevels(dto.getInputLevelCount());
        mpParameter.setNullable(dto.isNullable());
        mpParameter.setCacheable(dto.isCacheable());
        mpParameter.setLastUpdate(dto.getLastUpdate());
        // A null region version id leaves the parameter's own value untouched.
        if (dto.getRegionVersionId() != null) {
            mpParameter.setRegionVersionId(dto.getRegionVersionId());
        }
        mpParameter.setSlave(dto.isSlave());
        mpParameter.setMasterName(dto.getMasterName());
        return mpParameter;
    }
}
