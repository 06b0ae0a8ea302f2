/*
 * Presenter for the read-only profile details page. showView fills the shared bean and shows a
 * DomainProfileDetailsView, editProfile navigates to the editor, and remove deletes the starting
 * profile, resets the user's preferred profile when needed, and then returns to the list.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.UIUtils.setMainContent;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/profiles/profileDetails")
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfileDetailsPresenter extends AbstractDomainProfilePresenter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DomainProfileDetailsPresenter.class);

	@Override
	public void showView(ShowEventParameters parameters) {
		super.showView(parameters);
		// A new view is built on each show, after the parent has prepared the bean.
		setMainContent(new DomainProfileDetailsView(this, bean));
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	void editProfile(DomainProfileDto domainProfile) {
		eventBus.fireEvent(Event.newShowEvent(DomainProfileEditorPresenter.class, domainProfile));
	}

	public void remove() {
		try {
			LOGGER.info("Removing profile {}", startingDomainProfileCode);
			// Deletes by the code the profile had on arrival; a used profile raises the exception
			// below, which skips resetting, navigation and the reload.
			profileService.deleteIfUnused(startingDomainProfileCode);
			// Deleting the current user's preferred profile requires choosing another one.
			if (currentlyPreferredProfileIsBeingEdited()) {
				setCurrentProfileToFirstInTheList();
			}
			eventBus.fireEvent(Event.newShowEvent(DomainProfilesListPresenter.class));
			eventBus.fireEvent(Event.newReloadDomainProfilesEvent());
			Notification.show(message("settings.profiles.deletePopup.success"), Notification.Type.HUMANIZED_MESSAGE);
			LOGGER.info("Profile {} deleted successfully", startingDomainProfileCode);
		} catch (DomainProfileService.DomainProfileIsUsedException ex) {
			Notification.show(message("settings.profiles.cantDeleteUsedProfile"), Notification.Type.ERROR_MESSAGE);
			LOGGER.error("Can't delete used profile " + startingDomainProfileCode, ex);
		}
	}

	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	public void processBack() {
		// Back is fired only when the event bus reports a page to return to.
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

}
