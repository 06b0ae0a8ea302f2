/*
 * UI-scoped Spring presenter, reachable under /configParams, that opens the configuration
 * parameter list view and serves it data from the configuration service. Showing the view requires
 * the CONF_PARAMS_R authority through @Secured. Edit permission is checked separately against
 * CONF_PARAMS_W when the view asks for it.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/configParams")
public class ConfigParamsPresenter implements ShowablePresenter {

	private final ConfigParamsService configService;

	@Autowired
	public ConfigParamsPresenter(ConfigParamsService configService) {
		this.configService = configService;
	}

	@Override
	@Secured("CONF_PARAMS_R")
	public void showView(ShowEventParameters parameters) {
		// A new view is built on every show, so it always starts in read-only mode with a freshly
		// loaded table.
		UIUtils.setMainContent(new ConfigParamsListView(this));
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Returns null, so no tree update is supplied for this view.
		return null;
	}

	boolean isEditingAllowed() {
		return UserRoleChecker.hasRight(SystemRights.CONF_PARAMS_W);
	}

	List<ConfigParamsDto> getAllConfigParams() {
		return configService.getAll();
	}

	public void save(List<ConfigParamsDto> newListAll) {
		// The whole list is saved in one call, tagged with the current user's name. The success
		// notification appears only if saveAll returns without throwing.
		configService.saveAll(newListAll, LoginHelper.getCurrentUserName());
		Notification.show(Messages.message("common.save.success"));
	}
}
