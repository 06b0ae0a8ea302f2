/*
 * Rebuilds an InputLevelDto from an ExpInputLevelDto by copying nine properties: code, label,
 * type, foreign key, matcher, level creator, property, and the union and reverse-matcher flags.
 * id, newTmpId and source are not set and keep constructor defaults; null input gives null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;

public class InputLevelMapperImpl implements InputLevelMapper {

    public InputLevelDto toBasicDto(ExpInputLevelDto dto) {
        if ( dto == null ) {
            return null;
        }

        InputLevelDto inputLevelDto = new InputLevelDto();

        inputLevelDto.setCode( dto.getCode() );
        inputLevelDto.setLabel( dto.getLabel() );
        inputLevelDto.setType( dto.getType() );
        inputLevelDto.setForeignKey( dto.getForeignKey() );
        inputLevelDto.setMatcher( dto.getMatcher() );
        inputLevelDto.setLevelCreator( dto.getLevelCreator() );
        inputLevelDto.setProperty( dto.getProperty() );
        inputLevelDto.setUnion( dto.isUnion() );
        inputLevelDto.setReverseMatcher( dto.isReverseMatcher() );

        return inputLevelDto;
    }
}
