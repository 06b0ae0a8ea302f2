/*
 * Presenter for the regions-as-the-current-user-sees-them view, scoped per UI and navigable at
 * /regionMyView. showView checks read rights for the current profile; without them it warns the
 * user, marks navigation forbidden and stops. With them it creates a fresh RegionMyViewView and
 * installs it as main content. The other methods delegate to regionService and eventBus inherited
 * from AbstractRegionPresenter.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable("/regionMyView")
public class RegionMyViewPresenter extends AbstractRegionPresenter {
  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Set only by showView; selectVersion calls view.refresh, so showView must have run first.
   */
  private RegionMyViewView view;

  @Override
  public void showView(ShowEventParameters parameters) {
    if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
      Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
      parameters.setNavigationForbiden(true);
      return;
    }
    this.view = new RegionMyViewView(this);
    UIUtils.setMainContent(view);
  }

  List<RegionMyViewDto> getRegionMyViewList() {
    return regionService.getAllRegionsMyView();
  }

  void selectVersion(final RegionVersionDto bean) {
    log.debug("switching user region to: {}", bean);
    regionService.selectVersion(bean);
    // The current user's cache is reloaded before view.refresh, so the refreshed rows reflect the
    // newly selected version.
    regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
    log.debug("user region switched");
    view.refresh();
    eventBus.fireEvent(Event.newRegionVersionChanged("myViewWindow"));
  }

  /**
   * Does not refresh the view itself; RegionMyViewView's reset handler calls refresh right after
   * this.
   */
  void resetToSystemVersion() {
    regionService.resetToSystemVersionForCurrentUser();
    eventBus.fireEvent(Event.newRegionVersionChanged("myView"));
  }

  boolean isNotSystemVersion() {
    return regionService.isNotSystemVersionForCurrentUser();
  }

  public boolean isNavigateBackPossible() {
    return eventBus.isBackNavigation();
  }

  /**
   * Fires back only when the event bus reports that back navigation is possible.
   */
  public void processBack() {
    if (this.isNavigateBackPossible()) {
      eventBus.fireBack();
    }
  }
}
