/*
 * Rejects a field value that is null, empty or only whitespace, using the message given at
 * construction.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.validators;

import com.vaadin.v7.data.Validator;

import org.apache.commons.lang3.StringUtils;

public final class EmptyValueValidator implements Validator {

    private static final long serialVersionUID = 3946168426184767546L;
    private final String requiredMessage;

    public EmptyValueValidator(final String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    @Override
    public void validate(final Object value) throws InvalidValueException {
        // The value is cast to String, so this fits text values only. isBlank treats a string of
        // spaces as empty.
        if (value == null || StringUtils.isBlank((String) value)) {
            throw new InvalidValueException(requiredMessage);
        }
    }
}
