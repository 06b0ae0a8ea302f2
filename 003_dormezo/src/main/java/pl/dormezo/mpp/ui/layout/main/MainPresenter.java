/*
 * UI-scoped presenter for the main view. After construction it registers itself with the
 * work-session service and both event buses, and removes itself before destruction. showView
 * builds the view, records the current UI and user name, and opens the organizer; later events and
 * work-session updates refresh the view only when they concern that user. Other view classes in
 * this package call it to navigate, log out, and read the current user, profile and configuration
 * values.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionStateListener;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.LoggedOutPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.organizer.OrganizerPresenter;
import pl.dormezo.mpp.ui.products.TopViewPresenter;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

/**
 * Prezenter dla głownego widoku aplikacji. Zarządza widokiem.
 */
@SpringComponent
@UIScope
public class MainPresenter implements ShowablePresenter, WorkSessionStateListener, EventListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(MainPresenter.class);
	private MainUIView mainView;

	@Autowired
	private WorkSessionService workSessionService;
	@Autowired
	private EventBus eventBus;
	@Autowired
	private EventBusGlobal eventBusGlobal;
	@Autowired
	private BuildVersionLabel applicationVersion;
	@Autowired
	private DomainProfileService profileService;
	@Autowired
	private RegionService regionService;
	@Autowired
	private UserUtils userUtils;
	@Autowired
	private ConfigParamsService configParamsService;
	@Autowired
	private FilterSerializator filterSerializator;

	/**
	 * An empty default means the non-CAS logout path is used.
	 */
	@Value("${authType:}")
	private String authType;
	@Value("${server.cas.logout}")
	private String casLogoutUrl;
	@Value("${mpp.gui.header.color:null}")
	private String headerColor;
	@Value("${mpp.exception.dialog.showStacktrace}")
	private String showStacktrace;
	/**
	 * Defaults to null when the property is missing.
	 */
	@Value("${mpp.environment.id:#{null}}")
	private String mppEnvironmentId;

	/**
	 * User name captured in showView, used to filter work-session and recent-item events down to
	 * this user.
	 */
	private String lastLoggedInAs;
	/**
	 * UI captured in showView, used later to run view updates through UI.access.
	 */
	private UI currentUI;

	@PostConstruct
	public void registerAsListeners() {
		workSessionService.registerStateListener(this);
		eventBus.register(this);
		eventBusGlobal.register(this);
	}

	@PreDestroy
	public void unregisterAsListener() {
		workSessionService.unregisterStateListener(this);
		eventBus.unregister(this);
		eventBusGlobal.unregister(this);
	}
	/**
	 * Wyświetlanie widoku
	 * @param parameters parametry otwarcia
	 */
	@Override
	public void showView(ShowEventParameters parameters) {
		mainView = new MainUIView();
		mainView.init(this, applicationVersion);
		// The view is installed before the organizer show event is fired, so the organizer has a
		// window to appear in.
		UIUtils.setWindow(mainView);

		currentUI = UI.getCurrent();
		lastLoggedInAs = LoginHelper.getCurrentUserName();
		eventBus.fireEvent(Event.newShowEvent(OrganizerPresenter.class));
	}

	public void workSessionUpdated(WorkSession workSession) {
		// Only sessions of the user who opened this view, and only local (non-remote) ones,
		// refresh the view.
		if(workSession.getUserName().equals(lastLoggedInAs) && ! workSession.isRemote()) {
			mainView.showWorkSessionInfo();
		}
	}

	public void workSessionForceUpdate() {
		mainView.showWorkSessionInfo();
	}

	void showView(Class<? extends ShowablePresenter> presenterClass, Object param) {
		Event event = Event.newShowEvent(presenterClass, param);
		eventBus.fireEvent(event);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	WorkSession getWorkSession() {
		return workSessionService.getWorkSession(false);
	}

	void logout() {
		cleanUp();
	}

	private void cleanUp() {
		// For CAS (case-insensitive) the browser is sent to the CAS logout URL, the UI is closed
		// and the security context is cleared; any other auth type just shows the logged-out view.
		if (StringUtils.equalsIgnoreCase("cas", authType)) {
			UI.getCurrent().getPage().setLocation(casLogoutUrl);
			UI.getCurrent().close();
			SecurityContextHolder.clearContext();
		} else
			getLogoutPageLocation();

	}

	/**
	 * W przypadku wylogowania wyświetla widok o sukcesie wylogowania:{@link LoggedOutPresenter}.
	 */
	private void getLogoutPageLocation() {
		eventBus.fireEvent(Event.newShowEvent(LoggedOutPresenter.class));
	}

	/**
	 * Nazwa zalogowanego użytkownika
	 * @return nazwa zalogowanego użytkownika
	 */
	String getLoginInfo() {
		return UserRoleChecker.currentUser().getUsername();
	}

	SystemUser getCurrentUser() {
		return UserRoleChecker.currentUser().getUser();
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * @param profile preferowany profil domenowy.
	 */
	void setProfilePreference(String profile) {
		LOGGER.debug("Profile chosen: {}", profile);
		// Persists the choice, then shows the top view so it is rebuilt for the new profile.
		userUtils.updateCurrentUserPreferredProfile(profile);
		eventBus.fireEvent(Event.newShowEvent(TopViewPresenter.class));
	}

	/**
	 * @return aktywny profil domenowy
	 */
	String getCurrentProfile() {
		return LoginHelper.getCurrentProfileCode();
	}

	/**
	 * @return wszystkie profile domenowe
	 */
	List<DomainProfileDto> getAllProfiles() {
		return profileService.getAll();
	}

	boolean isGravatarDisplayingActive() {
		return configParamsService.isGravatarDisplayingActive();
	}

	/**
	 * @return kolor nagłówka
	 */
	String getHeaderColor() {
		return headerColor;
	}


	/**
	 * @return czy wyświetlać stacktrace w oknie błędu
	 */
	boolean isShowStacktrace() {
		// Case-sensitive match, so only the exact string "true" enables stack traces, e.g. "TRUE"
		// gives false.
		return StringUtils.equals("true", showStacktrace);
	}

	/**
	 * Wyświetla aktywny widok z menu bocznego lub nawigacji.
	 *
	 * @param presenter do wyświetlenia.
	 */
	void showViewFromMenu(Class<? extends ShowablePresenter> presenter) {
		eventBus.fireEvent(Event.newShowFromMenu(presenter));
	}

	/**
	 * Wraca do poprzedniego widoku, o ile to możliwe.
	 */
	void goBack() {
		// When the event bus reports no back navigation, the call does nothing.
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	/**
	 * @return czy można wrócić do poprzedniego widoku
	 */
	private boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	/**
	 * @return true jeżeli sesja robocza jest otwarta
	 */
	boolean isWorksessionOpen() {
		// The work session is fetched twice, once for the null check and once for the status.
		return getWorkSession() != null && getWorkSession().getStatus() == WorkSessionStatus.OPEN;
	}

	public FilterSerializator getFilterSerializator() {
		return filterSerializator;
	}

	@Override
	public void onEvent(Event event) {
		// Work-session and recent-item events carry a user name, compared case-insensitively with
		// the logged-in user; events for other users are ignored.
		if (event.getType() == Event.Type.WORKSESSION_ELEMENT_CHANGE &&
				StringUtils.equalsIgnoreCase(lastLoggedInAs, (String) event.getParameter())) {
			workSessionForceUpdate();
		} else if (event.getType() == Event.Type.NEW_RECENT && StringUtils.equalsIgnoreCase(lastLoggedInAs, (String) event.getParameter())) {
			mainView.reloadRecent();
		}else if (event.getType() == Event.Type.REFRESH_LICENSE){
			// The licence refresh goes through UI.access so it runs under this UI's session lock,
			// since events from the global bus may arrive outside this UI's own request.
			currentUI.access(() -> mainView.refreshLicense(applicationVersion));
		}
	}

	String getMppEnvironmentId() {
		return mppEnvironmentId;
	}
}
