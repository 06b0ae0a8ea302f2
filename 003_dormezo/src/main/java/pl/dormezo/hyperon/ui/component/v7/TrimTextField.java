/*
 * Older text field whose value is returned trimmed, with a null value shown as an empty field.
 */
package pl.dormezo.hyperon.ui.component.v7;

import com.vaadin.v7.ui.TextField;

/**
 * Trimmujący pola tekstowe
 *
 * @see TextField
 */
@Deprecated
public class TrimTextField extends TextField {

    public TrimTextField() {
        // A null value is displayed as an empty string rather than as the word for null.
        setNullRepresentation("");
    }

    public TrimTextField(String caption) {
        super(caption);
        setNullRepresentation("");
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        // Null passes through unchanged, because only a non-null string can be trimmed.
        if (value !=null) {
            return value.trim();
        }
        return null;
    }

}
