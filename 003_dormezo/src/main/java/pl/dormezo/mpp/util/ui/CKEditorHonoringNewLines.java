/*
 * CKEditor text field whose setValue turns plain newlines into HTML line breaks, so multiline text
 * keeps its lines in the editor.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.converter.Converter;

import org.vaadin.alump.ckeditor.CKEditorConfig;
import org.vaadin.alump.ckeditor.CKEditorTextField;

public class CKEditorHonoringNewLines extends CKEditorTextField {

    private static final long serialVersionUID = 8320979261377117978L;

    public CKEditorHonoringNewLines(CKEditorConfig config, String initialValue) {
        super(config, initialValue);
    }

    @Override
    public void setValue(String newValue) throws Property.ReadOnlyException, Converter.ConversionException {
        // Skips values that already contain "<br />", so HTML is not converted twice; for example
        // "a\nb" becomes "a<br />b", and null passes through unchanged.
        if (newValue != null && !newValue.contains("<br />")) {
            newValue = newValue.replace("\n", "<br />");
        }
        super.setValue(newValue);
    }
}
