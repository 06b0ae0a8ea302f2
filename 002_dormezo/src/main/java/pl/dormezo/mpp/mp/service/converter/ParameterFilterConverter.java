/*
 * Turns a parameter filter, with its values, into a dto through the shared mapper in
 * MappersProvider; only the model-to-dto direction is defined here.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

/**
 * Parameter filter (with values) converter
 */
@Component
public class ParameterFilterConverter extends AbstractModelConverter<ParameterFilter, ParameterFilterDto> {

    @Override
    public ParameterFilterDto toDto(ParameterFilter model) {
        return MappersProvider.PARAMETER_FILTER_MAPPER.entityToDto(model);
    }

}
