/*
 * Spring Validator for DomainTypeDto that runs the same checks as DomainElementValidator, using
 * message keys under domainType. Code and name must be non-empty. Code must also be non-blank, at
 * most 100 characters and made only of the allowed characters, and name must be at most 255
 * characters.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_CODE_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_NAME_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.NOT_NULL_MESSAGE;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.utils.Messages;

public class DomainTypeValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return DomainTypeDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = Messages.message("domainType.code");
        String name = Messages.message("domainType.name");

        ValidationUtils.rejectIfEmpty(errors, "code", NOT_NULL_MESSAGE, Messages.message(NOT_NULL_MESSAGE, code));
        ValidationUtils.rejectIfEmpty(errors, "name", NOT_NULL_MESSAGE, Messages.message(NOT_NULL_MESSAGE, name));

        DomainTypeDto dto = (DomainTypeDto) target;

        // Length is checked independently of characters. A 101-character code of allowed
        // characters gets only this error, while a too-long code containing a space gets both
        // errors.
        if (dto.getCode() != null && dto.getCode().length() > 100) {
            errors.rejectValue("code", Messages.message(INCORRECT_CODE_MESSAGE, 1, 100));
        }

        if (DomainElementValidator.isEmptyCode(dto.getCode())) {
            errors.rejectValue("code", "emptyCode", DomainElementValidator.getEmptyCodeMsg(Messages.message("domainType.code")));
        }

        if (DomainElementValidator.isInvalidCode(dto.getCode())) {
            errors.rejectValue("code", "invalidCharacter", DomainElementValidator.getIncorrectCodeMsg());
        }

        // Name has no character rule. A null name skips this check and is reported only by
        // rejectIfEmpty.
        if (dto.getName() != null && dto.getName().length() > 255) {
            errors.rejectValue("name", Messages.message(INCORRECT_NAME_MESSAGE, 1, 255));
        }
    }

}
