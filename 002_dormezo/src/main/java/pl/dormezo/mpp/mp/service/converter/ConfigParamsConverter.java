/*
 * Converts configuration parameters between entity and DTO by handing single objects to the shared
 * CONFIG_PARAMS_MAPPER. List conversions come from the base class, which turns a null list into an
 * empty one.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

public class ConfigParamsConverter extends AbstractModelConverter<ConfigParams, ConfigParamsDto> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigParams toModel(ConfigParamsDto dto) {
        return MappersProvider.CONFIG_PARAMS_MAPPER.toEntity(dto);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigParamsDto toDto(ConfigParams model) {
        return MappersProvider.CONFIG_PARAMS_MAPPER.toDto(model);
    }
}
