/*
 * Describes a String property edited in a TextField in which null shows as an empty box and
 * clearing the box sets null.
 */
package pl.dormezo.mpp.util.ui.field;

import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.ui.TextField;

public class StringFieldConfig extends FieldConfig {

    public StringFieldConfig(String name, String caption) {
        super(name, caption, String.class, TextField.class);
    }

    @Override
    public TextField buildAndBind(BeanFieldGroup binder) {
        TextField field = (TextField) super.buildAndBind(binder);
        field.setNullRepresentation("");
        field.setNullSettingAllowed(true);
        return field;
    }
}
