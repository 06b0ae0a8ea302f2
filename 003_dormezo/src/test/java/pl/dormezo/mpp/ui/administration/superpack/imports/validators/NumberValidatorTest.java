/*
 * Checks that NumberValidator, built from a property whose only bound is a minimum of 1, reports
 * text that is not a number as Validator.InvalidValueException rather than letting some other
 * exception escape.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.validators;

import com.vaadin.v7.data.Validator;

import org.junit.Test;

import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;

/**
 * A pack property of type NUMBER with a lower bound: text that is no number is reported as an
 * invalid value, like a number below the bound.
 */
public class NumberValidatorTest {

    @Test(expected = Validator.InvalidValueException.class)
    public void textThatIsNoNumberIsAnInvalidValue() {
        Properties.Property property = new Properties.Property();
        // Only the lower bound is set, so the failure can come only from the non-numeric text.
        property.setMin("1");

        new NumberValidator(property).validate("abc");
    }
}
