/*
 * Rebuilds an OutputLevelDto from an ExpOutputLevelDto by copying code, label, type, foreign key
 * and the array and external flags. id and newTmpId keep constructor defaults, and null input
 * gives null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;

public class OuputLevelMapperImpl implements OuputLevelMapper {

    public OutputLevelDto toBasicDto(ExpOutputLevelDto dto) {
        if ( dto == null ) {
            return null;
        }

        OutputLevelDto outputLevelDto = new OutputLevelDto();

        outputLevelDto.setCode( dto.getCode() );
        outputLevelDto.setLabel( dto.getLabel() );
        outputLevelDto.setType( dto.getType() );
        outputLevelDto.setForeignKey( dto.getForeignKey() );
        outputLevelDto.setArray( dto.isArray() );
        outputLevelDto.setExternal( dto.isExternal() );

        return outputLevelDto;
    }
}
