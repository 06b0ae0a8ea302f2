/*
 * Validates a code string through Spring's Validator contract, rejecting it unless every character
 * is a word character, a dot or a hyphen.
 */
package pl.dormezo.mpp.mp.api.dto;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.utils.Messages;

public class ParFunCodeValidator implements Validator {
    public static final String MAIN_PATTERN = "\\w.-";
    private static final String FULL_PATERN = "[" + MAIN_PATTERN + "]+";

    @Override
    public boolean supports(Class<?> clazz) {
        return String.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = (String) target;
        // Pattern.matches needs the whole string to match [\w.-]+, so "ab.c-1" passes while "a b"
        // or an empty string is rejected.
        if (!Pattern.matches(FULL_PATERN, code)) {
            errors.reject("code", Messages.message("common.parFun.code.pattern"));
        }
    }
}
