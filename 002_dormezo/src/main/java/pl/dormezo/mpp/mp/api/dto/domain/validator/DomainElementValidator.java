/*
 * Spring Validator for DomainElementBasicDto that checks code and name and records every failure
 * in Errors instead of stopping at the first. Its static helpers isEmptyCode, getEmptyCodeMsg,
 * isInvalidCode and getIncorrectCodeMsg are shared with the other domain validators, so changing
 * them changes those validators too.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_CODE_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.INCORRECT_NAME_MESSAGE;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.NOT_NULL_MESSAGE;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.utils.Messages;

public class DomainElementValidator implements Validator {

    /**
     * Accepts one or more ASCII letters, digits, underscores, dots, hyphens and pluses. Because
     * matches() requires the whole code to fit, codes such as "a b" or "" are invalid.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";
    private static final Pattern CODE_PATTERN = Pattern.compile(CODE_REGEX);

    @Override
    public boolean supports(final Class<?> clazz) {
        // Requires an exact class match, so subclasses of DomainElementBasicDto are not supported.
        return DomainElementBasicDto.class.equals(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors) {
        String code = Messages.message("domainElement.code");
        String name = Messages.message("domainElement.name");

        // rejectIfEmpty reads the field through Errors and rejects only null or "". A code made of
        // spaces passes here and is caught by isEmptyCode below.
        ValidationUtils.rejectIfEmpty(errors, "code", "common.notNull", Messages.message(NOT_NULL_MESSAGE, code));
        ValidationUtils.rejectIfEmpty(errors, "name", "common.notNull", Messages.message(NOT_NULL_MESSAGE, name));

        DomainElementBasicDto dto = (DomainElementBasicDto) target;

        if (dto.getCode() != null && dto.getCode().length() > 100) {
            errors.rejectValue("code", Messages.message(INCORRECT_CODE_MESSAGE, 1, 100));
        }

        // The checks run independently. An empty code collects three errors: from rejectIfEmpty,
        // here, and from isInvalidCode. A null code collects two, because isInvalidCode is false
        // for null.
        if (isEmptyCode(dto.getCode())) {
            errors.rejectValue("code", "emptyCode", getEmptyCodeMsg(Messages.message("domainElement.code")));
        }

        if (isInvalidCode(dto.getCode())) {
            errors.rejectValue("code", "invalidCharacter", getIncorrectCodeMsg());
        }

        if (dto.getName() != null && dto.getName().length() > 255) {
            errors.rejectValue("name", Messages.message(INCORRECT_NAME_MESSAGE, 1, 255));
        }
    }

    public static boolean isEmptyCode(String code) {
        return StringUtils.isBlank(code);
    }

    public static String getEmptyCodeMsg(String codeName) {
        return Messages.message(NOT_NULL_MESSAGE.toString(), codeName);
    }

    public static boolean isInvalidCode(String code) {
        return code != null && !CODE_PATTERN.matcher(code).matches();
    }

    public static String getIncorrectCodeMsg() {
        return Messages.message("common.incorrectCodeCharacter");
    }

}
