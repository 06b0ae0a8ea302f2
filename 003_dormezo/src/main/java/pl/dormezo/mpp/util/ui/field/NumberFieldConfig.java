/*
 * Describes an Integer property edited in a text field that shows null as an empty box, reports a
 * digits-only message when conversion fails and is not set to immediate mode.
 */
package pl.dormezo.mpp.util.ui.field;

import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextField;

import pl.dormezo.mpp.ui.Messages;

public class NumberFieldConfig extends FieldConfig {

    public NumberFieldConfig(String name, String caption) {
        super(name, caption, Integer.class, TextField.class);
    }

    @Override
    public Field buildAndBind(BeanFieldGroup binder) {
        TextField textField = (TextField) super.buildAndBind(binder);
        // These two calls repeat what the base class already applies to every text field.
        textField.setNullRepresentation("");
        textField.setNullSettingAllowed(true);
        textField.setConversionError(Messages.validationMessage("common.onlyDigits"));
        textField.setImmediate(false);
        return textField;
    }
}
