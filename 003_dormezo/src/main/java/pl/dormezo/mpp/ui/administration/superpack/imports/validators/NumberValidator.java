/*
 * Validates a text value as a decimal within the optional min and max of a superpack property.
 * Blank input passes, and the value is parsed with BigDecimal once for each bound that is set.
 * Each failure reports the bound it broke. Bounds are compared numerically, so differences in
 * scale do not matter.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.validators;

import com.vaadin.v7.data.Validator;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;

public final class NumberValidator implements Validator {

    private static final long serialVersionUID = -196270947403957633L;
    private final Properties.Property property;

    public NumberValidator(Properties.Property property) {
        this.property = property;
    }

    @Override
    public void validate(Object value) throws InvalidValueException {
        // Blank text is accepted, so only entered numbers are range-checked.
        if (value == null || StringUtils.isBlank((CharSequence) value)) {
            return;
        }
        if (property.getMin() != null) {
            final BigDecimal min;
            try {
                // Text that does not parse, such as "abc", fails with the incorrectMin message
                // naming the min bound. With neither bound set, such text passes.
                min = new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(Messages.message("superpack.validation.number.incorrectMin", property.getMin()));
            }
            final BigDecimal minProperty = new BigDecimal(property.getMin());
            // compareTo ignores scale: with min "10", the value "10.00" passes and "9.99" fails.
            if (min.compareTo(minProperty) < 0) {
                throw new InvalidValueException(Messages.message("superpack.validation.number.incorrectMin", property.getMin()));
            }
        }
        if (property.getMax() != null) {
            final BigDecimal max;
            try {
                // The value is parsed again so the max check also works when no min is set.
                // Unparseable text then yields the incorrectMax message.
                max = new BigDecimal((String) value);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(Messages.message("superpack.validation.number.incorrectMax", property.getMax()));
            }
            final BigDecimal maxProperty = new BigDecimal(property.getMax());
            // With max "5", the value "5.0" passes and "5.01" fails.
            if (max.compareTo(maxProperty) > 0) {
                throw new InvalidValueException(Messages.message("superpack.validation.number.incorrectMax", property.getMax()));
            }
        }
    }
}
