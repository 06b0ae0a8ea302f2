/*
 * Text field whose getValue returns the entered text with leading and trailing whitespace removed.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.ui.TextField;

/**
 * Trimmujący pola tekstowe
 *
 * @see TextField
 */
public class TrimTextField extends TextField {


    @Override
    public String getValue() {
        return super.getValue().trim();
    }

}
