/*
 * Presents the region schedule screen for one UI. It checks the read right before building the
 * view, passes schedule reads and changes to RegionService, and fires region-version-changed
 * events after changes. It also supports two optional extension columns from the SCHEDULE
 * extension area. The status column fetches a status string over HTTP and maps it to label
 * response details. The action column supplies buttons, whose visibility may be checked over HTTP.
 * Both calls fill their URLs from a per-schedule value provider and wait at most
 * RESPONSE_SEC_TIMEOUT seconds.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.extension.ExtensionArea;
import pl.dormezo.mpp.ui.extension.ExtensionComponentProvider;
import pl.dormezo.mpp.ui.extension.ScheduleExtensionComponentProvider;
import pl.dormezo.mpp.ui.extension.component.MissingExtensionComponentException;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.grid.column.ExtensionColumnDetails;
import pl.dormezo.mpp.ui.extension.component.label.ExtensionLabelDetails;
import pl.dormezo.mpp.ui.extension.component.label.UrlLabelResponseDetails;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionExecutor;
import pl.dormezo.mpp.ui.extension.component.url.VaadinUrlActionExecutorWrapper;
import pl.dormezo.mpp.ui.extension.component.url.VisibilityUrlAction;
import pl.dormezo.mpp.ui.region.AbstractRegionPresenter;

@SpringComponent
@UIScope
@Navigateable("/regionSchedule")
public class RegionSchedulePresenter extends AbstractRegionPresenter {

	/**
	 * Seconds to wait on each extension HTTP call before it counts as failed; the caller's thread
	 * blocks for up to this long per schedule row checked.
	 */
	private static final int RESPONSE_SEC_TIMEOUT = 3;
	private static Logger log = LoggerFactory.getLogger(RegionSchedulePresenter.class);

	private final ExtensionComponentProvider extensionComponentProvider;
	private final VaadinUrlActionExecutorWrapper vaadinUrlActionExecutorWrapper;
	private final UrlActionExecutor actionExecutor;

	private RegionScheduleView view;

	@Autowired
	public RegionSchedulePresenter(ExtensionComponentProvider extensionComponentProvider, VaadinUrlActionExecutorWrapper vaadinUrlActionExecutorWrapper, UrlActionExecutor actionExecutor) {
		this.extensionComponentProvider = extensionComponentProvider;
		this.vaadinUrlActionExecutorWrapper = vaadinUrlActionExecutorWrapper;
		this.actionExecutor = actionExecutor;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// check if user has read right

		if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
			Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbiden(true);
			return;
		}

		view = new RegionScheduleView(this);
		UIUtils.setMainContent(view);
	}

	List<RegionVersionScheduleDto> getRegionSchedule(int regionId) {
		return regionService.getRegionSchedule(regionId);
	}

	public RegionService getService() {
		return regionService;
	}

	List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionId, Integer versionToOmmit) {
		// A null version to omit means nothing is excluded, so the full version list is returned.
		if (versionToOmmit == null) {
			return regionService.getRegionVersion(regionId);
		}

		return regionService.getRegionVersionListWithoutOne(regionId, versionToOmmit);
	}

	void deleteSchedule(Integer id, int regionId) {
		regionService.deleteSchedule(id, regionId);
		// Listeners learn of the change through the event bus; the string tags the cause as a
		// schedule deletion.
		eventBus.fireEvent(Event.newRegionVersionChanged("scheduleDelete"));
		Notification.show(Messages.message("region.schedule.deleteConfirmation"));
	}

	void resetSystemVersion(Integer regionId) {
		regionService.resetSystemVersion(regionId);
		eventBus.fireEvent(Event.newRegionVersionChanged("scheduleAdd"));
	}

	boolean isActiveVersion(int regionVersionId) {
		return regionService.findVersionById(regionVersionId).isActive();
	}

	boolean hasStatusLabelExtension() {
		// Both conditions must hold: the STATUS column id must be registered and its column
		// details must carry label details.
		return getExtensionColumnIds().contains(ScheduleExtensionComponentProvider.Column.STATUS.name()) && getStatusLabelDetails().isPresent();
	}

	private Optional<ExtensionLabelDetails> getStatusLabelDetails() {
		return extensionComponentProvider.getExtensionComponent(ExtensionArea.SCHEDULE, ScheduleExtensionComponentProvider.Column.STATUS.name())
				.flatMap(componentDetails -> ((ExtensionColumnDetails) componentDetails).getLabelDetails());
	}

	private Optional<String> getLabelStatus(RegionVersionScheduleDto scheduleDto) {
		// A failed status call returns null, which Optional.map turns into an empty result, so a
		// failure ends up as "no label details".
		return getStatusLabelDetails().map(labelDetails -> getLabelStatus(scheduleDto, labelDetails));
	}

	Optional<UrlLabelResponseDetails> getLabelResponseDetails(RegionVersionScheduleDto scheduleDto) {
		return getLabelStatus(scheduleDto).flatMap(this::getLabelResponseDetails);
	}

	private Optional<UrlLabelResponseDetails> getLabelResponseDetails(String status) {
		return getStatusLabelDetails().flatMap(labelDetails -> labelDetails.getResponseDetails(status));
	}

	/**
	 * Any exception, including a timeout, a bad URI or a missing label component, is logged and
	 * yields null instead of reaching the view.
	 */
	private String getLabelStatus(RegionVersionScheduleDto scheduleDto, ExtensionLabelDetails labelDetails) {
		try {
			Future<ResponseEntity<String>> statusResponse = actionExecutor.exchange(
					getLabelStatusParsedUri(scheduleDto),
					labelDetails.getActionMethod(),
					String.class);
			return statusResponse.get(RESPONSE_SEC_TIMEOUT, TimeUnit.SECONDS).getBody();
		} catch (Exception e) {
			log.error("could not check status for schedule:{}", scheduleDto, e);
			return null;
		}
	}

	private URI getLabelStatusParsedUri(RegionVersionScheduleDto scheduleDto) throws URISyntaxException {
		// With no status label details this throws MissingExtensionComponentException, which the
		// catch in getLabelStatus turns into null.
		return new URI(getStatusLabelDetails().map(labelDetails -> labelDetails.getParsedUri(createRegionValueProvider(scheduleDto))).orElseThrow(() -> new MissingExtensionComponentException("label")));
	}

	boolean hasActionExtension() {
		return getExtensionColumnIds().contains(ScheduleExtensionComponentProvider.Column.ACTION.name());
	}

	private Set<String> getExtensionColumnIds() {
		return extensionComponentProvider.getExtensionElementIds(ExtensionArea.SCHEDULE);
	}

	boolean isActionExtensionVisible(RegionVersionScheduleDto scheduleDto) {
		// With no visibility action configured the button is shown; a failed call yields false and
		// hides it. A null response body also makes map empty, so orElse shows the button.
		return getActionExtensionButtonVisibilityAction().map(visibilityUrlAction -> isActionExtensionVisible(scheduleDto, visibilityUrlAction)).orElse(true);
	}

	private Boolean isActionExtensionVisible(RegionVersionScheduleDto scheduleDto, VisibilityUrlAction visibilityUrlAction) {
		try {
			Future<ResponseEntity<Boolean>> exchangeResult = actionExecutor.exchange(getParsedVisibilityActionUri(scheduleDto, visibilityUrlAction),
					visibilityUrlAction.getMethod(),
					Boolean.class);
			return exchangeResult.get(RESPONSE_SEC_TIMEOUT, TimeUnit.SECONDS).getBody();
		} catch (Exception e) {
			log.error("could not check action extension button visibility", e);
			return false;
		}
	}

	private URI getParsedVisibilityActionUri(RegionVersionScheduleDto scheduleDto, VisibilityUrlAction visibilityUrlAction) throws URISyntaxException {
		return new URI(visibilityUrlAction.getParsedUrl(createRegionValueProvider(scheduleDto)));
	}

	private Optional<VisibilityUrlAction> getActionExtensionButtonVisibilityAction() {
		return extensionComponentProvider.getExtensionComponent(ExtensionArea.SCHEDULE, ScheduleExtensionComponentProvider.Column.ACTION.name())
				.flatMap(componentDetails -> ((ExtensionColumnDetails) componentDetails).getButtonVisibilityAction());
	}

	Collection<ExtensionButtonDetails> getActionExtensionButtons() {
		// Returns an empty list when no ACTION column is configured, so callers can iterate
		// without checking.
		return extensionComponentProvider.getExtensionComponent(ExtensionArea.SCHEDULE, ScheduleExtensionComponentProvider.Column.ACTION.name())
				.map(componentDetails -> ((ExtensionColumnDetails) componentDetails).getButtons()).orElse(Collections.emptyList());
	}

	void redirect(String url) {
		vaadinUrlActionExecutorWrapper.redirect(url);
	}

	void exchange(ExtensionButtonDetails buttonDetails, RegionVersionScheduleDto scheduleDto) {
		vaadinUrlActionExecutorWrapper.exchangeAndPrintOutput(buttonDetails, createRegionValueProvider(scheduleDto));
	}

	private UrlActionContextValueProvider createRegionValueProvider(RegionVersionScheduleDto scheduleDto) {
		// A new formatter is made for each provider, so the lambda does not share a
		// SimpleDateFormat with other calls; the pattern has seconds precision, no zone, and
		// formats in the JVM's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The provider resolves URL placeholder keys from the schedule. The regionCode key hits
		// the region service on each lookup. Any key not listed falls through to null.
		return key -> {
			switch (key) {
				case "number":
					return scheduleDto.getNumber();
				case "validFrom":
					return dateFormat.format(scheduleDto.getValidFrom());
				case "validTo":
					return dateFormat.format(scheduleDto.getValidTo());
				case "editableTo":
					return dateFormat.format(scheduleDto.getEditableTo());
				case "regionCode":
					return regionService.findByVersion(scheduleDto.getRegionVersionId()).getCode();
			}

			return null;
		};
	}

}
