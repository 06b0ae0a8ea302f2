/*
 * Declares the MapStruct mapping from ExpOutputLevelDto back to OutputLevelDto, with id and
 * newTmpId ignored and left unset.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;

@Mapper
public interface OuputLevelMapper {

  @Mappings({
      @Mapping(target = "id", ignore = true),
      @Mapping(target = "newTmpId", ignore = true)
  })
  OutputLevelDto toBasicDto(ExpOutputLevelDto expOutputLevelDto);

}
