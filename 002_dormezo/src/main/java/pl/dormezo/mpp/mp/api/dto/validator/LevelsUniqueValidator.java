/*
 * Finds repeated level codes among a parameter's input levels and, separately, among its output
 * levels, rejecting the field code with the repeated code. getMessage joins the distinct codes
 * with commas.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import java.util.HashSet;
import java.util.Set;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class LevelsUniqueValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ParameterDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        ParameterDto parameter = (ParameterDto) target;

        // The sets are separate, so a code used once as an input and once as an output is not
        // rejected.
        Set<String> inputLevelCodes = new HashSet<String>();
        for (InputLevelDto level : parameter.getInputLevels()) {
            // Each occurrence after the first is rejected, so three inputs coded X give two
            // errors.
            if (inputLevelCodes.contains(level.getCode())) {
                errors.rejectValue("code", level.getCode());
            }
            inputLevelCodes.add(level.getCode());
        }

        Set<String> outputLevelCodes = new HashSet<String>();
        for (OutputLevelDto level : parameter.getOutputLevels()) {
            if (outputLevelCodes.contains(level.getCode())) {
                errors.rejectValue("code", level.getCode());
            }
            outputLevelCodes.add(level.getCode());
        }
    }

    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();

        for (FieldError error : errors.getFieldErrors()) {
            // This collapses the repeats from validate, but as a substring test it also skips a
            // code contained in one already listed.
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
