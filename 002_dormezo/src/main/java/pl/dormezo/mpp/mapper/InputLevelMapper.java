/*
 * Declares the MapStruct mapping from ExpInputLevelDto back to InputLevelDto, with id, newTmpId
 * and source ignored, so they stay unset.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;

@Mapper
public interface InputLevelMapper {

  @Mappings({
      @Mapping(target = "id", ignore = true),
      @Mapping(target = "newTmpId", ignore = true),
      @Mapping(target = "source", ignore = true)
  })
  InputLevelDto toBasicDto(ExpInputLevelDto expInputLevelDto);

}
