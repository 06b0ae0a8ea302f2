/*
 * Backs the read-only license details screen. showView resolves the license from the
 * OpenElementDto's selected element id and stores it in the license field. Only then does it ask
 * the view to rebuild, because the view reads that field through getLicense while building its
 * grid. The same view instance is reused across shows.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/licenses/license")
public class LicenseDetailsPresenter implements ShowablePresenter {

    @Autowired
    private LicenseManager licenseManager;

    private LicenseDetailsView detailsView;
    private HyperonLicenseDto license;

    @Override
    public void showView(ShowEventParameters parameters) {
        if (detailsView == null) {
            detailsView = new LicenseDetailsView(this);
        }
        UIUtils.setMainContent(detailsView);
        // When the parameter is not an OpenElementDto, the license loaded earlier stays in the
        // field and is shown again.
        if (parameters.getOther() instanceof OpenElementDto) {
            OpenElementDto openElementDto = (OpenElementDto) parameters.getOther();
            license = getLicense(openElementDto.getSelectedElementId());
        }
        detailsView.initView();
    }

    private HyperonLicenseDto getLicense(int licenseId) {
        return licenseManager.get(licenseId);
    }

    HyperonLicenseDto getLicense() {
        return license;
    }

    String generateLicenseCode() {
        // Uses the id of the license currently held, so showView must have loaded a license first.
        return licenseManager.generateLicenseCode(license.getId());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }
}
