/*
 * Copies parameter levels between the domain model and the API DTOs in two flavours: input levels
 * (matcher, reverse flag, level creator, property, union flag) and output levels (array and
 * external flags). toDto picks the flavour from the level's type and hands the model to the
 * matching typed method. Each typed method first fills the shared fields through a private helper
 * and then adds its own. The model-building methods mirror this order with their own helper.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.ParameterLevel;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterLevelConverter extends AbstractModelConverter<ParameterLevel, ParameterLevelDto> {

    @Override
    public ParameterLevelDto toDto(ParameterLevel model) {
        // The cast relies on a level of type INPUT being an InputLevel instance, and OUTPUT an
        // OutputLevel; a mismatch fails with ClassCastException, and a null model fails with
        // NullPointerException.
        if (model.getLevelType() == ParameterLevel.Type.INPUT) {
            return toInputLevelDto((InputLevel) model);
        } else if (model.getLevelType() == ParameterLevel.Type.OUTPUT) {
            return toOutputLevelDto((OutputLevel) model);
        }
        // Reached for any other level type, including a null one.
        throw new RuntimeException(String.format("Unexpected ParameterLevel subclass: %s", model.getClass()));
    }

    public InputLevelDto toInputLevelDto(InputLevel model) {
        InputLevelDto dto = new InputLevelDto();
        fillLevelDtoFromModel(dto, model);
        dto.setLevelCreator(model.getLevelCreator());
        dto.setMatcher(model.getMatcher());
        dto.setReverseMatcher(model.isReverseMatcher());
        dto.setProperty(model.getProperty());
        dto.setUnion(model.isUnion());
        return dto;
    }

    public OutputLevelDto toOutputLevelDto(OutputLevel model) {
        OutputLevelDto dto = new OutputLevelDto();
        fillLevelDtoFromModel(dto, model);
        dto.setArray(model.isArray());
        dto.setExternal(model.isExternal());
        return dto;
    }

    private void fillLevelDtoFromModel(ParameterLevelDto dto, ParameterLevel model) {
        dto.setId(model.getIdNotNull());
        dto.setCode(model.getCode());
        dto.setLabel(model.getLabel());
        dto.setForeignKey(model.getForeignKey());
        dto.setType(model.getType());
    }

    public InputLevel toInputLevel(InputLevelDto dto) {
        InputLevel model = new InputLevel();
        fillLevelModelFromDto(model, dto);
        model.setMatcher(dto.getMatcher());
        model.setReverseMatcher(dto.isReverseMatcher());
        model.setLevelCreator(dto.getLevelCreator());
        model.setProperty(dto.getProperty());
        model.setUnion(dto.isUnion());
        return model;
    }

    public OutputLevel toOutputLevel(OutputLevelDto dto) {
        OutputLevel model = new OutputLevel();
        fillLevelModelFromDto(model, dto);
        model.setArray(dto.isArray());
        model.setExternal(dto.isExternal());
        return model;
    }

    /**
     * Copies the same fields as fillLevelDtoFromModel except the id, so a model built from a DTO
     * starts without the DTO's id.
     */
    private void fillLevelModelFromDto(ParameterLevel model, ParameterLevelDto dto) {
        model.setCode(dto.getCode());
        model.setLabel(dto.getLabel());
        model.setForeignKey(dto.getForeignKey());
        model.setType(dto.getType());
    }
}
