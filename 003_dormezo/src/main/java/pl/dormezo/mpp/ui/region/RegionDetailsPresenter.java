/*
 * UI-scoped presenter for the region detail route. showView builds a fresh RegionDetailsView
 * around the RegionDto carried by the show event, or around an empty one for a new region. It
 * keeps that view so removeVersion can hand it to a GUIVerRemovingController, which refreshes it
 * after removal. Saving persists the region, reloads the version cache and shows a confirmation.
 * reload re-navigates based on whether the bean has an id. The remaining methods delegate status
 * checks and counts to the region service.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.util.BeanItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

/**
 * Presenter for region details.
 *
 */
@SpringComponent
@UIScope
@Navigateable("/regions/regionDetail")
public class RegionDetailsPresenter extends AbstractRegionPresenter {

    private static final Logger log = LoggerFactory.getLogger(RegionDetailsPresenter.class);

    /**
     * Stays null until showView has run, and removeVersion passes whatever is stored here.
     */
    private RegionDetailsView view;

    @Override
    public void showView(final ShowEventParameters parameters) {
        final BeanItem<RegionDto> bean;
        final Object eventParameter = parameters.getOther();

        if (eventParameter != null) {
            // The event's extra parameter must be a RegionDto; any other type fails the cast.
            bean = new BeanItem<>((RegionDto) eventParameter);
        } else {
            bean = new BeanItem<>(new RegionDto());
        }

        // Each show builds a new view, so no form state carries over from a previous display.
        view = new RegionDetailsView(this, bean);
        UIUtils.setMainContent(view);
    }

    public void save(final RegionDto bean) {
        log.debug("enter save: {}", bean);
        regionService.save(bean);
        // The cache is reloaded after saving so version data reflects the saved region before the
        // confirmation appears.
        versionService.reloadVersionCache();
        Notification.show(Messages.message("region.newRegion.confirmation"));
    }

    RegionDto findByCode(final String code) {
        return regionService.getByCode(code);
    }

    public void reload(final RegionDto bean) {
        // A bean with an id exists in storage and is reopened in the detail view; an unsaved bean
        // without an id falls back to the region list.
        if (bean.getId() != null) {
            eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class, bean));
        } else {
            eventBus.fireEvent(Event.newShowEvent(RegionListPresenter.class));
        }
    }

    void removeVersion(Integer id) {
        log.debug("enter removeVersion, id={}", id);
        // The service drives the removal through callbacks on the controller, which refreshes the
        // view held at this moment.
        regionService.removeVersionBy(id, new GUIVerRemovingController(view));
    }

    boolean isActiveSession() {
        return regionService.isActiveSession();
    }

    boolean isNotActive(RegionVersionDto dto) {
        // The dto's own active flag is checked first, so an active version returns false without
        // querying the service; otherwise the version must also be reported not active and not
        // scheduled.
        return !dto.isActive() && regionService.isNotActiveVersion(dto.getId()) && regionService.isNotScheduled(dto.getId());
    }

    public RegionService getService() {
        return regionService;
    }


    long countObjectsByVersionId(Integer id) {
        return regionService.countObjectsInVersion(id);
    }

    /**
     * Parameters and functions are counted by region code and version number, while objects are
     * counted by version id.
     */
    long countParametersByVersionId(String regionCode, String regionVersionNumber) {
        return regionService.countParametersInVersion(regionCode, regionVersionNumber);
    }

    long countFunctionByVersionId(String regionCode, String regionVersionNumber) {
        return regionService.countFunctionInVersion(regionCode, regionVersionNumber);
    }

    boolean isRegionUsed(Integer regionId) {
        return regionService.isRegionUsed(regionId);
    }
}
