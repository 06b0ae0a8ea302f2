/*
 * UI-scoped presenter behind the /regions route that shows the region list. showView checks read
 * rights for the current profile and either forbids navigation or creates the list view. The view
 * calls back into it to open region details through the event bus, to build an Excel export
 * processor tied to the user's DOMAIN_PROFILE preference, and to start an import whose completion
 * refreshes that view.
 */
package pl.dormezo.mpp.ui.region;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.region.imports.RegionImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

/**
 * Controller to display regions list.
 */
@SpringComponent
@UIScope
@Navigateable("/regions")
public class RegionListPresenter extends AbstractRegionPresenter {
    /**
     * View for regions list.
     */
    private RegionListView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        // When read access is denied, navigation is marked forbidden and no view is created, so
        // view keeps its previous value.
        if (!this.accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
            Notification.show(message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
        } else {
            view = new RegionListView(this);
            UIUtils.setMainContent(view);
        }
    }

    void showSelected(RegionDto selectedRegion) {
        if (selectedRegion != null) {
            // A selected region is sent as the event payload; with no selection the details
            // presenter is shown without a region.
            eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class, selectedRegion));
        } else {
            eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class));
        }
    }

    /**
     * @return processor to export regions
     */
    ReportToFileProcessor getToFileProcessor() {
        return new ExcelRegionToFileProcessor(getCurrentProfile(), regionService);
    }

    private String getCurrentProfile() {
        SystemUserPreference preference = UserRoleChecker.currentUser().getPreference("DOMAIN_PROFILE");
        // An empty string is used as the profile when the user has no DOMAIN_PROFILE preference.
        return preference != null ? preference.getValue() : "";
    }

    void runImport() {
        RegionImporterProgressWindow progress = new RegionImporterProgressWindow(regionService,
                accessService, ImportResultHandlerGUI.wrap(importStatus -> {
            // Relies on view having been created by showView; the list is refreshed whenever the
            // import result handler is called.
            view.refresh();
        }));

        UI.getCurrent().addWindow(progress);
    }
}
