/*
 * Lets the user edit a test element's expected value in a confirm dialog. A Reformat button
 * switches the text between compact form and a spread-out form, in which column delimiters get two
 * trailing spaces and semicolons get a line feed. On confirm, the text is put back into compact
 * form and written to both the text field and the element. The direction of the next reformat is
 * held in elementsInLine, which this class and ReformatClickListener share through
 * formatParamValueString.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class ExpectedValueEditClickListener implements Button.ClickListener {
    private static final long serialVersionUID = -903066467922599624L;
    /**
     * Captured from the element each time the dialog opens; Reformat works on this captured text,
     * not on what has been typed into the area since.
     */
    String fieldStr;
    /**
     * Flipped by every formatParamValueString call and kept for the life of this listener, so it
     * carries over between dialog openings; true means the next non-return call spreads the text
     * out.
     */
    private boolean elementsInLine;
    private final String ARRAY_DELIMETER_WITH_LINE_FEED = ";\n";
    final TestElement element;
    final TextField field;
    final TestCaseDesignerView.ExpectedValueEditGenerator generator;

    ExpectedValueEditClickListener(TestCaseDesignerView.ExpectedValueEditGenerator generator, TestElement element, TextField field) {
        this.generator = generator;
        this.element = element;
        this.field = field;
        elementsInLine = true;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {

        fieldStr = element.getExpectedValue();
        VerticalLayout layout = new VerticalLayout();
        layout.addComponent(new Label(Messages.message("parametrization.parameters.entries.valuePopup.newValue")));
        final TextArea editedValue = new TextArea();
        editedValue.setImmediate(true);
        editedValue.setHeight(240F, Sizeable.Unit.PIXELS);
        editedValue.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        editedValue.setValue(fieldStr);

        Button button = RedesignedComponentsFactory.mppButton("Reformat");
        button.setWidth("100px");
        button.addClickListener(new ReformatClickListener(this,editedValue));

        layout.addComponent(button);
        layout.setComponentAlignment(button, Alignment.TOP_RIGHT);
        layout.addComponent(editedValue);

        DialogBox.openConfirm(Messages.message("parametrization.parameters.entries.valuePopup.title"), layout, result -> {
            if (result) {
                // Both calls take the compact branch because isReturnVal is true, and each call
                // flips elementsInLine, so the two flips cancel out.
                field.setValue(formatParamValueString(editedValue.getValue(),true));
                element.setExpectedValue(formatParamValueString(editedValue.getValue(),true));
            }
        });
    }

    /**
     * With delimiter "\\|" and elementsInLine true, a non-return call turns "a|b;c" into "a|
     * b;\nc", and the next such call turns it back; calls with isReturnVal true always compact.
     */
    final String formatParamValueString(String in, boolean isReturnVal) {
        if(  elementsInLine &&  !isReturnVal) {

            // The delimiter is in its regex form, which replaceAll reads as the plain character
            // both as a pattern and as a replacement, e.g. "\\|" for the vertical bar.
            in=in.replaceAll(
                    getColumnDelimiter(),getColumnDelimiterWithSpace());
            in=in.replaceAll(
                    ";",ARRAY_DELIMETER_WITH_LINE_FEED);
        }else{
            in=in.replaceAll(
                    getColumnDelimiterWithSpace(),getColumnDelimiter());
            in=in.replaceAll(
                    ARRAY_DELIMETER_WITH_LINE_FEED,";");

        }

        elementsInLine = !elementsInLine;
        return in;
    }

    private String getColumnDelimiterWithSpace() {
        return getColumnDelimiter()+"  ";
    }

    private String getColumnDelimiter(){
        return generator.view.presenter.getColumnDelimiterFromTestCase().getRegexPattern();
    }
}
