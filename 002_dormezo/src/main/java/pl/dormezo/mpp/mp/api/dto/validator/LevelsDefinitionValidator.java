/*
 * Rejects, under the field inputLevels, every input level of a parameter that has neither a
 * property nor a level creator, using the level code as the error code. getMessage joins those
 * codes with commas.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class LevelsDefinitionValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ParameterDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        ParameterDto parameter = (ParameterDto) target;

        for (InputLevelDto level : parameter.getInputLevels()) {
            // Blank covers null, empty and whitespace-only values.
            if (StringUtils.isBlank(level.getProperty()) && StringUtils.isBlank(level.getLevelCreator())) {
                errors.rejectValue("inputLevels", level.getCode());
            }
        }
    }

    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();

        for (FieldError error : errors.getFieldErrors()) {
            // This is a substring test: once "AB" is in the message, a later "A" is skipped too,
            // and exact repeats are dropped.
            if (message.indexOf(error.getCode()) != -1) {
                continue;
            }

            if (message.length() > 0) {
                message.append(",");
            }
            message.append(error.getCode());
        }

        return message.toString();
    }
}
