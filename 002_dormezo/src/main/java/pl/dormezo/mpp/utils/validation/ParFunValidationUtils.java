/*
 * Runs a ParFunCodeValidator over a single code string, collecting its errors in a BindException,
 * and turns the default message of the first reported error into a checked ValidationException.
 */
package pl.dormezo.mpp.utils.validation;

import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;

import pl.dormezo.mpp.mp.api.dto.ParFunCodeValidator;

public final class ParFunValidationUtils {

    private ParFunValidationUtils() {
    }

    public static void checkCode(String code) throws ValidationException {
        /* Error object used only for storing validation errors */
        BindException errors = new BindException(code, "code");
        ParFunCodeValidator codeValidator = new ParFunCodeValidator();
        codeValidator.validate(code, errors);
        if (errors.hasErrors()) {
            // Only the first error is reported, and any later ones are dropped.
            ObjectError firstError = errors.getAllErrors().get(0);
            throw new ValidationException(firstError.getDefaultMessage());
        }
    }
}
