/*
 * Turns an export-style parameter dto into a parameter dto and back, leaning on the shared mappers
 * in MappersProvider. Import starts from the mapper's basic fields, then adds categories as
 * name-only objects and converts each input and output level one by one; export hands the whole
 * job to a single mapper call.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class ExpParameterDtoConverter extends AbstractModelConverter<ParameterDto, ExpParameterDto> {
    @Override
    public ParameterDto toModel(ExpParameterDto dto) {
        ParameterDto model = MappersProvider.EXP_PARAMETER_DTO_MAPPER
                .toBasicParam(dto);
        // import categories by name
        if (dto.getCategories() != null) {
            // Each category name becomes a new category dto with only its name set; a null name
            // list adds no categories.
            for (String name : dto.getCategories()) {
                CategoryDto category = new CategoryDto();
                category.setName(name);
                model.addCategory(category);
            }
        }
        // input levels
        for (ExpInputLevelDto inputLevelDto : dto.getInputLevels()) {
            InputLevelDto level = MappersProvider.INPUT_LEVEL_MAPPER
                    .toBasicDto(inputLevelDto);
            model.addInputLevel(level);
        }
        // output levels
        for (ExpOutputLevelDto outputLevel : dto.getOutputLevels()) {
            OutputLevelDto level = MappersProvider.OUPUT_LEVEL_MAPPER
                    .toBasicDto(outputLevel);
            model.addOutputLevel(level);
        }
        return model;
    }

    @Override
    public ExpParameterDto toDto(ParameterDto model) {
        return MappersProvider.EXP_PARAMETER_DTO_MAPPER.toExpParam(model);
    }
}
