/*
 * Describes a Date property edited in a popup date picker with day resolution, the yyyy-MM-dd
 * format and a localized message for unparsable input.
 */
package pl.dormezo.mpp.util.ui.field;

import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.shared.ui.datefield.Resolution;
import com.vaadin.v7.ui.PopupDateField;

import java.util.Date;

import pl.dormezo.mpp.ui.Messages;

public class DateFieldConfig extends FieldConfig {
    private static final String DATE_DISPLAY_FORMAT = "yyyy-MM-dd";


    public DateFieldConfig(String name, String caption) {
        super(name, caption, Date.class, PopupDateField.class);
    }


    @Override
    public PopupDateField buildAndBind(BeanFieldGroup binder) {
        PopupDateField field = (PopupDateField) super.buildAndBind(binder);
        // The initial value and the earliest selectable day come from the same instant, so the
        // field opens on today and earlier days are out of range.
        Date today = new Date();
        field.setValue(today);
        field.setRangeStart(today);
        field.setResolution(Resolution.DAY);
        field.setDateFormat(DATE_DISPLAY_FORMAT);
        // Non-lenient parsing rejects an impossible day, such as a 32nd, instead of rolling it
        // into the next month, and the parse error message is shown.
        field.setLenient(false);
        field.setShowISOWeekNumbers(true);
        field.setImmediate(false);
        field.setParseErrorMessage(Messages.validationMessage("common.incorrectDate"));
        return field;
    }


}
