/*
 * Presents the profile list screen. It builds or refreshes a DomainProfilesListView on each show,
 * supplies its rows from the profile service, and turns the view's actions into show events for
 * the editor or details presenter on the shared event bus.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable(DomainProfilesListPresenter.VIEW_ID)
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfilesListPresenter implements ShowablePresenter {

    private DomainProfileService profileService;
    private EventBus eventBus;
    /**
     * Kept for the life of the UI scope, so a show that is not from the menu can reload this view
     * instead of building a new one.
     */
    private DomainProfilesListView listView;

    static final String VIEW_ID = "/profiles";

    @Autowired
    public DomainProfilesListPresenter(DomainProfileService profileService, EventBus eventBus) {
        this.profileService = profileService;
        this.eventBus = eventBus;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A menu navigation, or a show with no view yet, builds a new view, which resets its
        // filters. Any other show reuses the existing view and only reloads its rows.
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new DomainProfilesListView(this);
        } else {
            listView.refreshGrid();
        }
        UIUtils.setMainContent(listView);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Shows of this screen leave the navigation tree path as it is.
        return UpdateTreeParameters.createUnchangedPath();
    }

    public List<DomainProfileDto> getProfiles() {
        // The view calls this both when it is created and on every refresh, and each call fetches
        // the full list again.
        return profileService.getAll();
    }

    void newProfile() {
        // The show event carries no profile, unlike showProfileDetails, so the editor opens
        // without an existing one.
        eventBus.fireEvent(Event.newShowEvent(DomainProfileEditorPresenter.class));
    }

    void showProfileDetails(DomainProfileDto domainProfile) {
        eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, domainProfile));
    }
}
