/*
 * Modal, resizable dialog windows sized in pixels whose content is built in a separate step. The
 * constructor only sets caption and size, and initComponents must be called before open, after any
 * header, body or listener has been supplied. initComponents stacks the header, the body and a
 * full-width button row in a vertical container, and gives the body all spare height. The nested
 * info dialog and the openInfo helper follow this order for a body with a single close button and
 * a page-wide minimum-size style.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogBox2 extends Window {

    private static final long serialVersionUID = -4564462884334179891L;

    private HorizontalLayout buttonsContainer;

    VerticalLayout mainContainer;

    /**
     * Must be set by initBodyComponent before addBodyComponent adds it and gives it expand ratio
     * 1.
     */
    Component bodyComponent;

    public DialogBox2(String caption, float width, float height) {
        configureDialogBox(caption, width, height);
    }

    protected void configureDialogBox(String caption, float width, float height) {
        setCaption(caption);
        setModal(true);
        setResizable(true);
        setWidth(width, Sizeable.Unit.PIXELS);
        setHeight(height, Sizeable.Unit.PIXELS);
    }

    protected void initComponents() {
        mainContainer = new VerticalLayout();
        mainContainer.setMargin(true);
        mainContainer.setSpacing(true);
        mainContainer.setSizeFull();

        // Header, body and buttons are added in this order, so the button row always sits last;
        // each step needs the mainContainer created just above.
        initHeaderComponent();
        addBodyComponent();
        initButtonsComponent();

        setContent(mainContainer);
    }

    protected void initHeaderComponent() {
        // odverride when need header
    }

    private void addBodyComponent() {
        initBodyComponent();
        mainContainer.addComponent(bodyComponent);
        mainContainer.setExpandRatio(bodyComponent, 1.0f);
    }

    protected void initBodyComponent() {
        bodyComponent = new VerticalLayout();
    }

    private void initButtonsComponent() {
        buttonsContainer = new HorizontalLayout();
        buttonsContainer.setSpacing(true);
        buttonsContainer.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // add buttons
        List<Button> buttons = getButtons();
        // Only the first button whose caption equals the common.cancel message is placed left. The
        // second loop skips every button with that caption, so with [Cancel, Cancel, OK] the
        // second Cancel is never added and OK goes right.
        for (Button b : buttons) {
            if (getLableOfLeftButton().equals(b.getCaption())) {
                buttonsContainer.addComponent(b);
                buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_LEFT);
                break;
            }
        }
        for (Button b : buttons) {
            if (!getLableOfLeftButton().equals(b.getCaption())) {
                buttonsContainer.addComponent(b);
                buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_RIGHT);
            }
        }
        mainContainer.addComponent(buttonsContainer);
        mainContainer.setComponentAlignment(buttonsContainer, Alignment.BOTTOM_CENTER);
    }

    private String getLableOfLeftButton() {
        return Messages.message("common.cancel");
    }

    protected List<Button> getButtons() {
        return Collections.emptyList();
    }

    /**
     * Before initComponents has run, buttonsContainer is null and the button is dropped silently.
     */
    protected void addButton(Button extraButton) {
        if (buttonsContainer != null) {
            buttonsContainer.addComponent(extraButton);
            buttonsContainer.setComponentAlignment(extraButton, Alignment.MIDDLE_RIGHT);
        }
    }

    /**
     * helper function to add this dialog to current UI as a new Window
     */
    public void open() {
        openDialog(this);
    }

    /**
     * Add dialog component to current UI
     *
     * @param dialog dialog to open
     */
    private static void openDialog(DialogBox2 dialog) {
        UI.getCurrent().addWindow(dialog);
    }

    static class InfoDialog extends DialogBox2 {

        private static final long serialVersionUID = 2895098285957709930L;

        private Component headerComponent;

        private Component body;

        InfoDialog(String caption, float width, float height) {
            super(caption, width, height);
        }

        public InfoDialog withHeader(Component header) {
            headerComponent = header;
            return this;
        }

        InfoDialog withBody(Component body) {
            this.body = body;
            return this;
        }

        @Override
        protected List<Button> getButtons() {
            List<Button> result = new ArrayList<>();
            // A new close button is built on each call; initComponents calls this once.
            Button ok = new Button(Messages.message("common.close"));
            ok.addClickListener((Button.ClickListener & Serializable) event -> close());
            result.add(ok);
            return result;
        }

        @Override
        protected void initHeaderComponent() {
            // mainContainer already exists here because initComponents creates it before calling
            // this.
            if (headerComponent != null) {
                mainContainer.addComponent(headerComponent);
            }
        }

        @Override
        protected void initBodyComponent() {
            bodyComponent = body;
        }
    }

    public static void openInfo(String caption, float width, float height, Component body,
                                ResizeListener resizeListener) {
        InfoDialog dialog = initInfoDialog(caption, width, height, body);
        // The listener is attached and the body is set before initComponents builds the content,
        // and then the window is opened on the current UI.
        if (resizeListener != null) {
            dialog.addResizeListener(resizeListener);
        }
        dialog.initComponents();
        dialog.open();
    }

    private static InfoDialog initInfoDialog(String caption, float width, float height, Component body) {
        InfoDialog dialog = new InfoDialog(caption, width, height);
        Page.Styles styles = Page.getCurrent().getStyles();
        // Float concatenation turns a width of 600 into the rule "min-width: 600.0px". All info
        // dialogs share the infoMinDialog class, so the rule added most recently on the page sets
        // the minimum for each of them.
        styles.add(".infoMinDialog { min-width: " + width + "px !important; min-height: " + height + "px !important; }");
        dialog.setStyleName("infoMinDialog");
        dialog.withBody(body);
        return dialog;
    }
}
