/*
 * Renders one license's details in an AccordionSection with a button that generates a license
 * code. The constructor only stores the presenter, and initView builds all the components. The
 * presenter calls initView on each show after loading the license, and each call replaces the
 * whole content with a new grid for the current license. Clicking the button asks the presenter
 * for a code and opens it in a modal LicenseCodeWindow.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.AccordionSection;

class LicenseDetailsView extends AbstractOldPanelView {

    private transient LicenseDetailsPresenter detailsPresenter;

    private VerticalLayout mainLayout;
    private AccordionSection detailsSection;
    private Button generateLicenseCodeButton;

    LicenseDetailsView(LicenseDetailsPresenter presenter) {
        this.detailsPresenter = presenter;
    }

    void initView() {
        setSizeFull();
        mainLayout = new VerticalLayout();
        detailsSection = createDetailsSection();
        mainLayout.addComponent(detailsSection);
        // Expand ratio 1 lets the section take all the height of the layout, which is full-sized
        // inside the full-sized panel.
        mainLayout.setExpandRatio(detailsSection, 1f);
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setStyleName("background");
        mainLayout.setSizeFull();
        setContent(mainLayout);
    }

    private AccordionSection createDetailsSection() {
        AccordionSection detailsSection = new AccordionSection(
                LicenseLayoutUtils.createDetailsLayout(detailsPresenter.getLicense()),
                Messages.message("license.details.body.caption"),
                true);
        generateLicenseCodeButton = createGenerateLicenseCodeButton();
        detailsSection.addSectionButton(generateLicenseCodeButton);
        return detailsSection;
    }

    private Button createGenerateLicenseCodeButton() {
        return UIToolKit.newButton()
                .withCaption(Messages.message("license.details.generate.license.code"))
                .withClickListener(new ExportLicenseCodeListener())
                .build();
    }

    private class ExportLicenseCodeListener implements Button.ClickListener {

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // A code is requested from the presenter on every click, and each click adds a new
            // window.
            String licenseCode = detailsPresenter.generateLicenseCode();
            UI.getCurrent().addWindow(new LicenseCodeWindow(licenseCode));
        }
    }

}
