/*
 * Spring validator for Rhino function DTOs. It requires at least one argument and runs each
 * argument through the formal argument validator, reporting every problem under the function's
 * arguments field.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ValidationUtils;

import pl.dormezo.mpp.utils.Messages;

@Component
public class RhinoFunctionDtoValidator implements FunctionImplValidator {

    @Autowired
    private FunctionFormalArgumentDtoValidator functionFormalArgumentDtoValidator;

    @Override
    public boolean supports(Class<?> aClass) {
        // Matches the exact class only, not subclasses.
        return RhinoFunctionDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        Assert.notNull(o);
        Assert.notNull(errors);
        RhinoFunctionDto dto = (RhinoFunctionDto) o;

        List<FunctionFormalArgumentDto> arguments = dto.getArguments();
        if (arguments.isEmpty()) {
            // The looked-up message text is used as the error code, with the DTO id as its only
            // argument and no default message.
            errors.rejectValue(RhinoFunctionDto.PROPERTIES.ARGUMENTS,
                    Messages.message("function.validation.arguments.empty"),
                    new Object[] {dto.getId()},
                    null);
        } else {
            for (FunctionFormalArgumentDto argument : arguments) {
                validateArgument(argument, errors);
            }
        }
    }

    /**
     * Each argument gets its own BindException so that the nested validator binds to the argument
     * itself. Only its field errors are copied back, keeping their code and arguments but losing
     * the nested field name.
     */
    private void validateArgument(FunctionFormalArgumentDto argument, Errors errors) {
        BindException argumentErrors = new BindException(argument, "argument");
        ValidationUtils.invokeValidator(functionFormalArgumentDtoValidator, argument, argumentErrors);
        for (FieldError fieldError : argumentErrors.getFieldErrors()) {
            errors.rejectValue(RhinoFunctionDto.PROPERTIES.ARGUMENTS,
                    fieldError.getCode(),
                    fieldError.getArguments(),
                    null);
        }
    }
}
