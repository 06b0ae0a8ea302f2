/*
 * Shows a generated license code in a fixed-size modal window with a copy-to-clipboard button and
 * a close button. The constructor stores the code before building the components, because the text
 * area and the clipboard button both read that field. The text area is disabled so the code cannot
 * be edited here, and copying goes through the clipboard button.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ClipboardUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class LicenseCodeWindow extends Window {
    private String licenseCode;
    private VerticalLayout mainContainer;

    LicenseCodeWindow(String licenseCode) {
        this.licenseCode = licenseCode;
        setUpWindow();
        initComponents();
    }

    private void setUpWindow() {
        setCaption(Messages.message("license.code.window.caption"));
        setModal(true);
        setWidth(500.0f, Sizeable.Unit.PIXELS);
        setHeight(300.0f, Sizeable.Unit.PIXELS);
    }

    private void initComponents() {
        mainContainer = new VerticalLayout();
        mainContainer.setSizeFull();
        mainContainer.setMargin(true);
        mainContainer.setSpacing(true);
        TextArea ta = createTextArea();
        mainContainer.addComponent(ta);
        // Expand ratio 1 gives the text area all the vertical space in the 300-pixel window that
        // the button row does not take.
        mainContainer.setExpandRatio(ta, 1);
        mainContainer.addComponent(initButtonsComponent());
        setContent(mainContainer);
    }

    private TextArea createTextArea() {
        TextArea ta = new TextArea();
        ta.setValue(licenseCode);
        ta.setSizeFull();
        ta.setEnabled(false);
        return ta;
    }

    private Component initButtonsComponent() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        // ClipboardUtils adds the clipboard button into this nested layout. That layout is then
        // aligned left as one cell of the full-width row, while the close button is aligned right.
        HorizontalLayout clipboardLayout = new HorizontalLayout();
        ClipboardButton clipboardButton = ClipboardUtils.addCopyToClipboardButton(clipboardLayout,
                licenseCode, false);
        // The tooltip is built from a generic clipboard message, with the license-code description
        // passed in as its argument.
        clipboardButton.setDescription(Messages.message(
                "common.clipboard.button.description",
                Messages.message("common.clipboard.license.code.description")));
        buttonsLayout.addComponent(clipboardLayout);
        buttonsLayout.setComponentAlignment(clipboardLayout, Alignment.MIDDLE_LEFT);
        Button closeButton = createCloseButton();
        buttonsLayout.addComponent(closeButton);
        buttonsLayout.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);
        return buttonsLayout;
    }

    private Button createCloseButton() {
        Button closeButton = RedesignedComponentsFactory.mppButton(Messages.message("common.close"));
        closeButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // close() removes this modal window from the UI, and no other cleanup is done.
                close();
            }
        });
        return closeButton;
    }
}
