/*
 * Base modal window that assembles itself from overridable hooks while it is being constructed.
 * The constructor first sets window properties, then builds a vertical layout from an optional
 * header, a body that always exists and an optional button bar. Subclasses shape the dialog by
 * overriding configureDialogBox, the init hooks and getButtons. The button bar puts cancel buttons
 * on the left and all others on the right. open shows the window in the current UI.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.ui.Messages;

abstract class AbstractDialogBox extends Window {

    protected static final String COMMON_CANCEL = "common.cancel";

    private VerticalLayout mainContainer;
    private HorizontalLayout buttonsContainer;

    /**
     * Domyślny konstruktor.
     */
    AbstractDialogBox() {
        // Both calls run inside the superclass constructor, before any subclass field initializers
        // or constructor bodies. Overridden hooks must not depend on state that those set.
        configureDialogBox();
        initComponents();
    }

    /**
     * Konfiguruje właściwosci okna dialogowego
     */
    protected void configureDialogBox() {
        setCaption("...");
        setModal(true);
        setResizable(false);
        setWidth("500px");
        setHeight("420px");
    }

    /**
     * Inicjalizuje komponenty
     */
    private void initComponents(){
        mainContainer = new VerticalLayout();
        mainContainer.setSizeFull();

        Component headerComponent = initHeaderComponent();
        if (headerComponent != null) {
            mainContainer.addComponent(headerComponent);
        }

        Component bodyComponent = initBodyComponent();
        // An empty layout stands in for a missing body, so the expand ratio below always has a
        // component to apply to.
        if (bodyComponent == null) {
            bodyComponent = initSimpleBodyComponent();
        }
        mainContainer.addComponent(bodyComponent);
        // Ratio 1 gives the body all the height left over after the header and the buttons.
        mainContainer.setExpandRatio(bodyComponent, 1.0f);

        Component buttonsComponent = initButtonsComponent();
        if (buttonsComponent != null) {
            mainContainer.addComponent(buttonsComponent);
        }

        setContent(mainContainer);
    }

    /**
     * Inicjalizuje header
     * @return returns null
     */
    protected Component initHeaderComponent() {
        return null;
    }

    /**
     * Inicjalizuje body
     * @return returns null
     */
    protected Component initBodyComponent() {
        return null;
    }

    /**
     * @return returns VerticalLayout
     */
    private Component initSimpleBodyComponent() {
        return new VerticalLayout();
    }

    /**
     * Inicjalizuje buttony
     */
    protected Component initButtonsComponent() {
        // Kept in a field so that addButton can append to the same bar later.
        buttonsContainer = new HorizontalLayout();
        buttonsContainer.setWidth(100, Unit.PERCENTAGE);

        List<Button> buttons = getButtons();
        
        // Buttons are matched by their localized caption. A button captioned like the cancel
        // message goes first, aligned left, whatever its position in the list.
        for (Button b: buttons) {
        	if(Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
	            buttonsContainer.addComponent(b);
	            buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_LEFT);
        	}
        }

        // The second pass adds every remaining button in list order, aligned right.
        for (Button b: buttons) {
        	if(!Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
	            buttonsContainer.addComponent(b);
	            buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_RIGHT);
        	}
        }

        return buttonsContainer;
    }

    /**
     * @return emptyList
     */
    protected List<Button> getButtons() {
        return Collections.emptyList();
    }

    /**
     * Dodaje button
     * @param extraButton button
     */
    protected void addButton(Button extraButton) {
        // Does nothing until initButtonsComponent has created the bar, for example when a subclass
        // overrides it without calling super.
        if (buttonsContainer != null) {
            buttonsContainer.addComponent(extraButton);
            buttonsContainer.setComponentAlignment(extraButton, Alignment.MIDDLE_RIGHT);
        }
    }

    /**
     * Open dialog
     */
    public void open() {
        openDialog(this);
    }

    private static void openDialog(AbstractDialogBox dialog) {
        // Needs a thread with a current Vaadin UI, because UI.getCurrent returns null outside one.
        UI.getCurrent().addWindow(dialog);
    }

}
