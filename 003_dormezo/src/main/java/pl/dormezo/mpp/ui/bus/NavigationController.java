/*
 * Handles SHOW events by finding the presenter to display and asking it to show its view; all
 * other event types are ignored. The presenter comes either from a URI, matched against the value
 * of each bean's Navigateable annotation, or from the presenter class given in the parameters.
 * Presenters in the profile-required set are refused, with an error notification, while the
 * current profile code is blank. After a successful show with an expandable tree node, the
 * presenter builds update-tree parameters and they are fired back onto the same event bus. Being
 * UI-scoped, each UI gets its own instance and its own URI cache.
 */
package pl.dormezo.mpp.ui.bus;

import com.google.common.collect.Sets;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.definition.DomainDefinitionPresenter;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.region.RegionListPresenter;
import pl.dormezo.mpp.ui.region.RegionMyViewPresenter;
import pl.dormezo.mpp.ui.region.scheduler.RegionSchedulePresenter;

@SpringComponent
@UIScope
public class NavigationController implements EventListener {


	/**
	 * Membership is tested with presenter.getClass(), an exact class match, so a subclass of one
	 * of these presenters is not caught by the profile check.
	 */
	private Set<Class<? extends ShowablePresenter>> DOMAIN_PROFILE_SELECTION_REQUIRED_PRESENTERS = Sets.newHashSet(RegionListPresenter.class, RegionMyViewPresenter.class, RegionSchedulePresenter.class, DomainPresentationPresenter.class, DomainDefinitionPresenter.class);

	private ApplicationContext ctx;
	private EventBus eventBus;
	/**
	 * Maps a requested URI to the bean name that matched it; only hits are stored, so a URI with
	 * no match is searched again on every request.
	 */
	private Map<String, String> resolvedNavigateable;

	/**
	 * Fallback URI used when a requested URI matches no Navigateable bean.
	 */
	private static final String HOME_URI = "/";

	@Autowired
	public NavigationController(EventBus eventBus, ApplicationContext ctx) {
		this.ctx = ctx;
		this.eventBus = eventBus;
		resolvedNavigateable = Collections.synchronizedMap(new HashMap<String, String>());
	}

	@Override
	public void onEvent(Event event) {
		Event.Type type = event.getType();

		if (type == Event.Type.SHOW) {
			ShowEventParameters parameters = (ShowEventParameters) event.getParameter();
			String uri = parameters.getUri();
			ShowablePresenter presenter;

			if (uri != null) {
				// An unknown URI falls back to the home bean; if even that is missing, an
				// IllegalStateException is thrown.
				presenter = (ShowablePresenter) getNavigateableByUri(uri).orElseGet(() -> getNavigateableByUri(HOME_URI).orElseThrow(IllegalStateException::new));
			} else {
				// Without a URI the presenter is looked up by class; Spring's getBean throws when
				// no bean of that class exists.
				presenter = getShowablePresenter(parameters.getPresenterClass());
			}

			// isBlank treats null, empty and whitespace-only profile codes alike, so any of them
			// blocks these presenters.
			if (DOMAIN_PROFILE_SELECTION_REQUIRED_PRESENTERS.contains(presenter.getClass())
					&& StringUtils.isBlank(LoginHelper.getCurrentProfileCode())) {
				Notification.show(Messages.message("settings.profiles.profileNotSelected"), Notification.Type.ERROR_MESSAGE);
				// The event is marked stopped and the method returns before showView, so the
				// presenter is never shown.
				event.stopPropagation();
				return;
			}

			presenter.showView(parameters);

			// The tree is updated only when the parameters carry a node that is expandable; a
			// missing node or a leaf skips it.
			if (event.getParameter() != null
					&& ((ShowEventParameters) event.getParameter()).getNode() != null
					&& ((ShowEventParameters) event.getParameter()).getNode().isExpandable()) {
				fireUpdateTreeEvent(presenter, event.getParameter());
			}
		}
	}

	private ShowablePresenter getShowablePresenter(Class<?> presenterClass) {
		Object bean = ctx.getBean(presenterClass);
		return (ShowablePresenter) bean;
	}

	/**
	 * Checks the cache first; otherwise it scans every bean definition, and the first bean whose
	 * Navigateable value equals the URI is cached and returned. Empty is returned when nothing
	 * matches.
	 */
	private Optional<Object> getNavigateableByUri(String uri) {
		String resolvedBeanName = resolvedNavigateable.get(uri);
		if (resolvedBeanName != null) {
			return Optional.ofNullable(ctx.getBean(resolvedBeanName));
		}

		// The LinkedHashSet keeps the order returned by getBeanDefinitionNames, so if two beans
		// declare the same URI, the one listed first wins.
		Set<String> beanNames = new LinkedHashSet<String>(ctx.getBeanDefinitionCount());
		beanNames.addAll(Arrays.asList(ctx.getBeanDefinitionNames()));

		for (String beanName : beanNames) {

			Navigateable navigateable = ctx.findAnnotationOnBean(beanName, Navigateable.class);
			if (navigateable != null) {
				String beanUri = navigateable.value();
				// StringUtils.equals is null-safe, so a bean whose annotation value is null never
				// matches a non-null URI.
				if (StringUtils.equals(uri, beanUri)) {
					resolvedNavigateable.put(uri, beanName);
					return Optional.ofNullable(ctx.getBean(beanName));
				}
			}
		}
		return Optional.empty();
	}
	/**
	 * Always use event.getParameter() as a parameter for presenter.getUpdateTreeParameters(parameter); method!!!
	 */
	private void fireUpdateTreeEvent(ShowablePresenter presenter, Object showEventParameters) {
		// The presenter turns the original show parameters into tree parameters, which are then
		// fired as an update-tree event on the same bus.
		UpdateTreeParameters updateTreeParameters = presenter.getUpdateTreeParameters((ShowEventParameters) showEventParameters);
		eventBus.fireEvent(Event.newUpdateTreeEvent(updateTreeParameters));
	}

}
