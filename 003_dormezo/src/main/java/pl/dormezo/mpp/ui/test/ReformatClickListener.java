/*
 * Handles the dialog's Reformat button by replacing the text area content with the owning
 * listener's captured expected value, reformatted in whichever direction that listener's toggle
 * currently points; markAsDirty makes Vaadin repaint the area.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.ui.Button;
import com.vaadin.v7.ui.TextArea;

class ReformatClickListener implements Button.ClickListener {
    private static final long serialVersionUID = 5019806363620874205L;
    final TextArea editedValue;
    final ExpectedValueEditClickListener listener;

    ReformatClickListener(ExpectedValueEditClickListener listener,TextArea area) {
        this.listener = listener;
        this.editedValue = area;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {

        editedValue.setValue(listener.formatParamValueString(listener.fieldStr,false));
        editedValue.markAsDirty();

    }
}
