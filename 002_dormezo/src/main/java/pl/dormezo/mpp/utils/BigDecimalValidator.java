/*
 * Checks whether a string converts to a BigDecimal through TypeConverter; when the conversion
 * throws NumberFormatException, the string is logged and false is returned.
 */
package pl.dormezo.mpp.utils;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public class BigDecimalValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(BigDecimalValidator.class);

    private static TypeConverter typeConverter = new TypeConverter();

    private BigDecimalValidator() {
    }

    public static boolean isValid(String value) {
        try {
            // Only NumberFormatException is caught, so any other exception from the converter
            // reaches the caller.
            parse(value);
            return true;
        } catch (NumberFormatException e) {
            LOGGER.error("BigDecimal parsing error for string {}", value);
            return false;
        }
    }

    public static BigDecimal parse(String value) {
        return typeConverter.getDecimal(value);
    }


}
