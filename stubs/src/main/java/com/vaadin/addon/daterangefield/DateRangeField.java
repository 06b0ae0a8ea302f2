/*
 * Stand-in for the DateRangeField add-on, which no registry here serves: own code written from the
 * calls the UI makes. A CustomField of two core DateFields side by side (begin and end), so the browser
 * renders it with the default connectors. Its value is the DateRange of the two dates and is never
 * null: the empty value is the range open on both sides. A change in either date field is a change of
 * the range.
 */
package com.vaadin.addon.daterangefield;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;

public class DateRangeField extends CustomField<DateRange> {

    private static final long serialVersionUID = 1L;

    private final DateField beginDateField = new DateField();
    private final DateField endDateField = new DateField();
    private DateRange value = getEmptyValue();
    /** Set while doSetValue fills the date fields, whose own change events must not set the range back. */
    private boolean fillingDateFields;

    public DateRangeField() {
        beginDateField.addValueChangeListener(event -> onDateFieldChange(event.isUserOriginated()));
        endDateField.addValueChangeListener(event -> onDateFieldChange(event.isUserOriginated()));
    }

    public DateField getBeginDateField() {
        return beginDateField;
    }

    public DateField getEndDateField() {
        return endDateField;
    }

    @Override
    public DateRange getValue() {
        return value;
    }

    @Override
    public DateRange getEmptyValue() {
        return DateRange.between(null, null);
    }

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout(beginDateField, endDateField);
        layout.setSpacing(false);
        layout.setWidth(100, Unit.PERCENTAGE);
        return layout;
    }

    @Override
    protected void doSetValue(DateRange range) {
        value = range == null ? getEmptyValue() : range;
        fillingDateFields = true;
        try {
            beginDateField.setValue(value.getBeginDate());
            endDateField.setValue(value.getEndDate());
        } finally {
            fillingDateFields = false;
        }
    }

    private void onDateFieldChange(boolean userOriginated) {
        if (!fillingDateFields) {
            setValue(DateRange.between(beginDateField.getValue(), endDateField.getValue()), userOriginated);
        }
    }
}
