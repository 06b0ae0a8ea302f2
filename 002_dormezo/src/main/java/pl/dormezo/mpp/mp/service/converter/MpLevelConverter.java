/*
 * Builds a runtime level from a parameter level dto, in one direction only. Both kinds copy name
 * and type; input levels add creator, matcher, reverse flag and match mode, output levels add the
 * array flag.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.tordetra.engine.core.parameter.MatchMode;

import pl.dormezo.hyperon.runtime.model.MpLevel;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class MpLevelConverter extends AbstractModelConverter<MpLevel, ParameterLevelDto> {

    @Override
    public MpLevel toModel(ParameterLevelDto dto) {
        MpLevel level = new MpLevel();
        level.setName(dto.getCode());
        level.setType(dto.getType());
        // Any dto that is not an input level is cast to an output level, so another subtype throws
        // ClassCastException.
        if (dto instanceof InputLevelDto) {
            InputLevelDto inputLevel = (InputLevelDto) dto;
            level.setLevelCreator(inputLevel.getLevelCreator());
            level.setMatcher(inputLevel.getMatcher());
            level.setReverseMatcher(inputLevel.isReverseMatcher());
            level.setMatchMode(inputLevel.isUnion() ? MatchMode.UNION : MatchMode.STANDARD);
        } else {
            level.setArray(((OutputLevelDto) dto).isArray());
        }
        return level;
    }
}
