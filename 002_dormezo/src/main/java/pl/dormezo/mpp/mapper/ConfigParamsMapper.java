/*
 * Declares a two-way MapStruct mapping between ConfigParams and ConfigParamsDto, where toEntity
 * applies toDto's property rules in reverse.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

@Mapper
public interface ConfigParamsMapper {

  ConfigParamsDto toDto(ConfigParams domain);

  @InheritInverseConfiguration
  ConfigParams toEntity(ConfigParamsDto dto);

}
