/*
 * Static string checks that reject a null when one is not allowed and a value longer than a limit,
 * logging only the length failure.
 */
package pl.dormezo.mpp.mp.service.util;

import java.util.Objects;

import org.slf4j.Logger;

public interface ValueValidator {

    static void validateMaxLength(String value, int maxLength, String lengthMsg, Logger log) {
        // A null value passes this length check.
        if ((value != null) && (value.length() > maxLength)) {
            log.error(lengthMsg);
            throw new IllegalArgumentException(lengthMsg);
        }
    }

    static void validate(String value, boolean notNull, String nullMsg, int maxLength, String lengthMsg, Logger log) {
        if (notNull) {
            Objects.requireNonNull(value, nullMsg);
        }
        validateMaxLength(value, maxLength, lengthMsg, log);
    }
}
