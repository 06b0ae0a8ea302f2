/*
 * Provides the panel where a license key is pasted, checked and saved. Every text change runs the
 * key through the presenter's extraction and signature check. A verified key adds the license
 * details grid under the text area and enables save. Any other key raises an error notification
 * and disables save, and clearing the text removes the grid. The inner listener and the save
 * button's handler share the view's mainLayout, detailsLayout and saveButton fields.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class LicenseAddView extends AbstractOldPanelView {

    private transient LicenseAddPresenter addPresenter;

    private VerticalLayout mainLayout;
    private TextArea licenseKeyTextArea;
    private GridLayout detailsLayout;
    private Button saveButton;

    LicenseAddView(LicenseAddPresenter addPresenter) {
        super(Messages.message("license.add.body.caption"));
        this.addPresenter = addPresenter;
        initView();
    }

    private void initView() {
        setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        setHeightUndefined();
        mainLayout = createSectionLayout();
        addButtons();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        addComponent(mainLayout);
    }

    private void addButtons() {
        this.saveButton = createSaveButton();
        addButton(saveButton);
        buildButtons();
    }

    private Button createSaveButton() {
        Button button = RedesignedComponentsFactory.panelButton(Messages.message("common.save"),
                VaadinIcons.CHECK);
        button.addStyleName("select-action");
        // Save starts disabled, and only the text listener enables it, after a key verifies.
        button.setEnabled(false);
        // The intersection cast makes the lambda Serializable so it can be serialized with the
        // component. The raw text area value is what gets saved, not the parsed DTO.
        button.addClickListener((Button.ClickListener & Serializable)
                event -> addPresenter.saveLicense((String)licenseKeyTextArea.getValue()));
        return button;
    }

    private VerticalLayout createSectionLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        licenseKeyTextArea = createLicenseKeyTextArea();
        layout.addComponent(licenseKeyTextArea);
        return layout;
    }

    private TextArea createLicenseKeyTextArea() {
        TextArea licenseKeyArea = new TextArea(Messages.message("license.add.code.textArea.caption"));
        licenseKeyArea.setSizeFull();
        // addPresenter is assigned in the constructor before initView runs, so the listener
        // receives a non-null presenter.
        licenseKeyArea.addTextChangeListener(new LicenseCodeTextListener(addPresenter));
        return licenseKeyArea;
    }

    class LicenseCodeTextListener implements FieldEvents.TextChangeListener {

        private transient LicenseAddPresenter licenseAddPresenter;

        LicenseCodeTextListener(LicenseAddPresenter licenseAddPresenter) {
            this.licenseAddPresenter = licenseAddPresenter;
        }

        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            String licenseKey = event.getText();
            if(StringUtils.isEmpty(licenseKey)) {
                // detailsLayout stays null until a key first verifies. The field is not reset
                // after removal, so parseKey decides by component index rather than by null.
                if(detailsLayout != null) {
                    mainLayout.removeComponent(detailsLayout);
                }
                saveButton.setEnabled(false);
            } else {
                parseKey(licenseKey);
            }
        }

        private void parseKey(String key) {
            HyperonLicenseDto license = extractLicenseFromKey(key);

            if(isVerified(license)) {
                // The grid is built and added only when it is not in the layout. Index -1 covers
                // both the first verification, when the field is still null, and a grid removed by
                // clearing the text.
                if(mainLayout.getComponentIndex(detailsLayout) == -1) {
                    detailsLayout = LicenseLayoutUtils.createDetailsLayout(license);
                    mainLayout.addComponent(detailsLayout);
                }
                saveButton.setEnabled(true);
            } else {
                // Raised for every text change that yields no verified license, whether extraction
                // failed or the signature check rejected it.
                Notification.show(Messages.message("license.add.licenseKey.not.verified"), Notification.Type.ERROR_MESSAGE);
                saveButton.setEnabled(false);
            }
        }

        private HyperonLicenseDto extractLicenseFromKey(String key) {
            return licenseAddPresenter.extractLicenseFromKey(key);
        }

        private boolean isVerified(HyperonLicenseDto license) {
            // A null license means the key was malformed, and the check short-circuits before the
            // signature service is called.
            return license != null && licenseAddPresenter.verify(license);
        }
    }
}
