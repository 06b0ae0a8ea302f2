/*
 * Spring Validator for DomainTypeAttributeDto that requires code and name and rejects a blank
 * code. It limits code to 100 characters and name to 255, reuses DomainElementValidator's helpers
 * and adds each failure to Errors.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_CODE_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_NAME_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.NOT_NULL_MESSAGE;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.utils.Messages;

public class DomainTypeAttributeValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        // Matches only DomainTypeAttributeDto itself, not its subclasses.
        return DomainTypeAttributeDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = Messages.message("domainTypeAttribute.code");
        String name = Messages.message("domainTypeAttribute.name");

        ValidationUtils.rejectIfEmpty(errors, "code", "common.notNull", Messages.message(NOT_NULL_MESSAGE, code));
        ValidationUtils.rejectIfEmpty(errors, "name", "common.notNull", Messages.message(NOT_NULL_MESSAGE, name));

        DomainTypeAttributeDto dto = (DomainTypeAttributeDto) target;

        // A 101-character code fails this check only. A null code skips it and is reported by the
        // empty checks instead.
        if (dto.getCode() != null && dto.getCode().length() > 100) {
            errors.rejectValue("code", Messages.message(INCORRECT_CODE_MESSAGE, 1, 100));
        }

        // Unlike the other domain validators there is no isInvalidCode check here. A code such as
        // "a b" or "x/y" is therefore accepted as long as it is non-blank and at most 100
        // characters.
        if (DomainElementValidator.isEmptyCode(dto.getCode())) {
            errors.rejectValue("code", "emptyCode", DomainElementValidator.getEmptyCodeMsg(Messages.message("domainTypeAttribute.code")));
        }

        if (dto.getName() != null && dto.getName().length() > 255) {
            errors.rejectValue("name", Messages.message(INCORRECT_NAME_MESSAGE, 1, 255));
        }
    }

}
