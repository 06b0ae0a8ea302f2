/*
 * Static helpers for Vaadin 7 BeanFieldGroup forms: factories that build 260-pixel-wide,
 * non-immediate fields and bind each to a named bean property, a switch for showing validation on
 * every bound field, a validation warning notification, and a reader that takes a property value
 * from its bound field or from the item itself.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import pl.dormezo.hyperon.ui.component.v7.TrimTextField;
import pl.dormezo.mpp.ui.Messages;

public class BinderUtils {

    /**
     * Shared width in pixels for the text, trimmed text and password fields.
     */
    public static final float INPUT_LENGTH_IN_PIXELS = 260f;

    private BinderUtils() {
    }

    @SuppressWarnings("rawtypes")
    public static void setValidationVisible(boolean visible, BeanFieldGroup<?> binder) {
        for (Field<?> f : binder.getFields()) {
            // Each bound field is cast to AbstractField; a field of another type would make this
            // throw ClassCastException.
            AbstractField abstractField = (AbstractField) f;
            abstractField.setValidationVisible(visible);
        }
    }

    public static void showValidationErrorNotification() {
        String message = Messages.validationMessage("validationError");
        Notification.show(message, Notification.Type.WARNING_MESSAGE);
    }

    @SuppressWarnings("unchecked")
    public static TextField createTextField(BeanFieldGroup<?> binder, String caption, String property) {
        TextField textField = new TextField(caption);
        textField.setWidth(INPUT_LENGTH_IN_PIXELS, Sizeable.Unit.PIXELS);
        // Non-immediate, so edits are not sent to the server on each change.
        textField.setImmediate(false);
        // Shows a null property as an empty box instead of Vaadin 7's default "null" text.
        textField.setNullRepresentation("");

        binder.bind(textField, property);

        return textField;
    }

    @SuppressWarnings("unchecked")
    public static TextField createTimmedTextField(BeanFieldGroup<?> binder, String caption, String property) {
        TrimTextField textField = new TrimTextField(caption);
        textField.setWidth(INPUT_LENGTH_IN_PIXELS, Sizeable.Unit.PIXELS);
        textField.setImmediate(false);
        textField.setNullRepresentation("");

        binder.bind(textField, property);

        return textField;
    }

    /**
     * Unlike the captioned variant, this leaves the default null representation in place.
     */
    public static TextField createTextField(BeanFieldGroup<?> binder, String property) {
        TextField textField = new TextField();
        textField.setWidth(INPUT_LENGTH_IN_PIXELS, Sizeable.Unit.PIXELS);
        textField.setImmediate(false);
        binder.bind(textField, property);
        return textField;
    }

    public static Field<?> createCheckBox(BeanFieldGroup<?> binder, String property) {
        CheckBox checkBox = new CheckBox();
        checkBox.setImmediate(false);
        binder.bind(checkBox, property);
        return checkBox;
    }

    public static PasswordField createPasswordField(BeanFieldGroup<?> binder, String caption, String property) {
        PasswordField passwordField = new PasswordField(caption);
        passwordField.setWidth(INPUT_LENGTH_IN_PIXELS, Sizeable.Unit.PIXELS);
        passwordField.setImmediate(false);
        passwordField.setNullRepresentation("");

        binder.bind(passwordField, property);

        return passwordField;
    }

    /**
     * With no bound field for the id, the value comes straight from the binder's item property;
     * the result is an unchecked cast, so a wrong T only fails where the caller uses it.
     */
    public static <T> T getValue(BeanFieldGroup<?> binder, Object propertyId) {
        Object ret;
        Field<?> field = binder.getField(propertyId);
        if (field == null) {
            ret = binder.getItemDataSource().getItemProperty(propertyId).getValue();
        } else {
            ret = field.getValue();
        }
        return (T) ret;
    }
}
