/*
 * Backs the screen for adding a license from a pasted key. Each showView call builds a fresh
 * LicenseAddView and puts it in the main content area. While the user types, the view calls
 * extractLicenseFromKey and verify, and it calls saveLicense when the save button is pressed.
 * Saving hands the raw key text to LicenseManager and fires a show event for LicenseListPresenter
 * carrying the saved license, which moves the user back to the list. The extractor and signature
 * service are created in the constructor rather than injected, and they live as long as this
 * UI-scoped presenter.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.mpp.domain.license.LicenseExtractor;
import pl.dormezo.mpp.domain.license.MalformedLicenseException;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@Navigateable("/licenses/add")
@SpringComponent
@UIScope
public class LicenseAddPresenter implements ShowablePresenter {

    private static final Logger logger = LoggerFactory.getLogger(LicenseListPresenter.class);

    private LicenseManager licenseManager;
    private EventBus eventBus;

    private LicenseSignatureService signatureService;
    private LicenseExtractor licenseExtractor;

    private LicenseAddView addView;

    @Autowired
    public LicenseAddPresenter(LicenseManager licenseManager, EventBus eventBus) {
        this.licenseManager = licenseManager;
        this.eventBus = eventBus;
        this.signatureService = new LicenseSignatureServiceImpl();
        this.licenseExtractor = new LicenseExtractor();
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new view is built on every show, so any key typed earlier and its details grid are not
        // carried over.
        addView = new LicenseAddView(this);
        UIUtils.setMainContent(addView);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Returns null instead of throwing when the key is malformed, and the view treats null as an
     * unverified key.
     */
    HyperonLicenseDto extractLicenseFromKey(String key) {
        HyperonLicenseDto license = null;
        try {
            license = licenseExtractor.extract(key);
        } catch (MalformedLicenseException e) {
            logger.debug("key:{} is not well formed, it should contain {} and {} lines",
                    key, "---- BEGIN LICENSE ----", "---- END LICENSE ----");
        }
        return license;
    }

    boolean verify(HyperonLicenseDto license) {
        return signatureService.verify(license);
    }

    void saveLicense(String licenseKey) {
        HyperonLicenseDto savedLicense = licenseManager.save(licenseKey);
        eventBus.fireEvent(Event.newShowEvent(LicenseListPresenter.class, savedLicense));
    }
}
