/*
 * Vaadin validator that rejects a date lying before the property's min or after its max, both
 * given as strings in the property's format. A null value passes, and each bound is checked only
 * when it is set. A bound string that cannot be parsed with the format is reported as an
 * incorrect-range error naming that bound and the format.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.validators;

import com.vaadin.v7.data.Validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;

public final class DateValidator implements Validator {

    private static final long serialVersionUID = 1861482414269555375L;
    private final Properties.Property property;

    public DateValidator(Properties.Property property) {
        this.property = property;
    }

    @Override
    public void validate(Object value) throws InvalidValueException {
        // An empty field is accepted here, so the bounds apply only to an actual date.
        if (value == null) {
            return;
        }
        if (property.getMin() != null) {
            try {
                // The bound is parsed anew on each call with its own SimpleDateFormat. Example:
                // with format yyyy-MM-dd, a value one day before min fails with incorrectMin,
                // while a value equal to min passes because before() is strict.
                final Date min = new SimpleDateFormat(property.getFormat()).parse(property.getMin());
                if (((Date) value).before(min)) {
                    throw new InvalidValueException(Messages.message("superpack.validation.date.incorrectMin", property.getMin()));

                }
            } catch (ParseException e) {
                // Only the parse can raise ParseException, so the InvalidValueException thrown
                // above is not caught here and reaches the caller.
                throw new InvalidValueException(Messages.message("superpack.validation.date.incorrectRange", property.getMin(), property.getFormat()));
            }
        }
        if (property.getMax() != null) {
            try {
                // The max check mirrors the min check. A value equal to max passes because after()
                // is strict.
                final Date max = new SimpleDateFormat(property.getFormat()).parse(property.getMax());
                if (((Date) value).after(max)) {
                    throw new InvalidValueException(Messages.message("superpack.validation.date.incorrectMax", property.getMax()));

                }
            } catch (ParseException e) {
                throw new InvalidValueException(Messages.message("superpack.validation.date.incorrectRange", property.getMax(), property.getFormat()));
            }
        }
    }
}
