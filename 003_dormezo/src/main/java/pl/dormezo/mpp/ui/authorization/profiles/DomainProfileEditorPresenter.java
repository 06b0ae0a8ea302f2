/*
 * Runs the profile edit screen: showView lets the base presenter handle the parameters, then shows
 * a new DomainProfileEditorView built from this presenter and bean. save stores the profile
 * through the profile service, updates the current user's preferred profile when needed, then
 * moves to the details screen, reloads the profile lists and shows a success notice. The two
 * service exceptions for a used or already existing profile become error notices, and the editor
 * stays open. cancel goes to the list or to details, depending on whether the profile is new.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable(DomainProfileEditorPresenter.VIEW_ID)
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfileEditorPresenter extends AbstractDomainProfilePresenter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainProfileEditorPresenter.class);
    static final String VIEW_ID = "/profiles/profileEdit";

    @Override
    public void showView(ShowEventParameters parameters) {
        // Runs first, so the view on the next line is built from bean as it stands after the base
        // presenter has handled the parameters.
        super.showView(parameters);
        UIUtils.setMainContent(new DomainProfileEditorView(this, bean));
    }

    public void save(DomainProfileDto bean) {
        try {
            // If this throws, none of the following events or the success notice happen. On
            // success, the details screen is shown for the saved bean before the reload event goes
            // out.
            saveAndUpdate(bean);
            eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, bean));
            eventBus.fireEvent(Event.newReloadDomainProfilesEvent());
            Notification.show(Messages.message("settings.profiles.saveSuccess"), Notification.Type.HUMANIZED_MESSAGE);
        } catch (DomainProfileService.DomainProfileIsUsedException ex) {
            LOGGER.error("", ex);
            Notification.show(Messages.message("settings.profiles.cantRenameUsedProfile"), Notification.Type.ERROR_MESSAGE);
        } catch (DomainProfileService.DomainProfileExistsException ex) {
            LOGGER.error("", ex);
            // The message gets the entered code as its argument, so the notice can name the
            // clashing code.
            Notification.show(Messages.message("settings.profiles.cantOverwriteProfile", bean.getCode()), Notification.Type.ERROR_MESSAGE);
        }
    }

    void saveAndUpdate(DomainProfileDto bean) {
        // startingDomainProfileCode is passed along with the bean. The preferred-profile update
        // runs only after this call returns, so a failed save leaves the user's preference
        // unchanged.
        profileService.save(bean, startingDomainProfileCode);
        updatePreferredProfileIfItsCodeChanged(bean);
    }

    private void updatePreferredProfileIfItsCodeChanged(DomainProfileDto bean) {
        // The preference is moved only when both checks pass. Saving another profile, or the
        // preferred one under its old code, leaves it alone.
        if (currentlyPreferredProfileIsBeingEdited() && profileCodeWasChanged(bean)) {
            userUtils.updateCurrentUserPreferredProfile(bean.getCode());
        }
    }

    public void cancel() {
        // A new profile returns to the list; any other profile returns to its details, showing
        // bean.getBean().
        if (profileIsNew()) {
            eventBus.fireEvent(Event.newShowEvent(DomainProfilesListPresenter.class));
        } else {
            eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, bean.getBean()));
        }
    }
}
