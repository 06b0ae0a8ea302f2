/*
 * Copies configuration parameter records between ConfigParams and ConfigParamsDto in both
 * directions. Both directions copy the same seven properties: id, area, parameter code, parameter
 * value, created date, modifier and modified date. Each direction returns null for null input and
 * builds a new object otherwise, so a round trip keeps exactly those seven values.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

public class ConfigParamsMapperImpl implements ConfigParamsMapper {

    public ConfigParamsDto toDto(ConfigParams model) {
        if ( model == null ) {
            return null;
        }

        // Any ConfigParamsDto property outside the seven copied below keeps whatever its
        // no-argument constructor gives it.
        ConfigParamsDto configParamsDto = new ConfigParamsDto();

        configParamsDto.setId( model.getId() );
        configParamsDto.setArea( model.getArea() );
        configParamsDto.setParamCode( model.getParamCode() );
        configParamsDto.setParamValue( model.getParamValue() );
        configParamsDto.setCreatedDate( model.getCreatedDate() );
        configParamsDto.setModifiedBy( model.getModifiedBy() );
        configParamsDto.setModifiedDate( model.getModifiedDate() );

        return configParamsDto;
    }

    public ConfigParams toEntity(ConfigParamsDto model) {
        if ( model == null ) {
            return null;
        }

        ConfigParams configParams = new ConfigParams();

        configParams.setId( model.getId() );
        configParams.setArea( model.getArea() );
        configParams.setParamCode( model.getParamCode() );
        configParams.setParamValue( model.getParamValue() );
        configParams.setCreatedDate( model.getCreatedDate() );
        configParams.setModifiedDate( model.getModifiedDate() );
        configParams.setModifiedBy( model.getModifiedBy() );

        return configParams;
    }

}
