/*
 * UI-scoped presenter for the "/roles" page that guards it with the roles read right, shows a
 * SystemRoleListView and supplies it with roles sorted by code. The view calls back into
 * createNewRole, editRole and importRoles. The first two move to SystemRoleManagementPresenter
 * through the event bus, and editing passes the chosen role as the event payload. One view
 * instance is kept per UI and refreshed after imports.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.authorization.roles.imports.RolesImporterProgressWindow;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/roles")
public class SystemRoleListPresenter implements ShowablePresenter {

    @Autowired
    private EventBus eventBus;
    @Autowired
    private SystemRoleManagementService roleService;
    @Autowired
    private SystemRightService rightService;
    private SystemRoleListView listView;

    /**
     * Sorts the service's list in place by ROLE_BY_CODE_ORDER before returning it. The view builds
     * its data provider from this list and reloads it through refreshTable.
     */
    public List<SystemRole> getRoles() {
        List<SystemRole> roles = roleService.getRoles();
        roles.sort(SystemRole.ROLE_BY_CODE_ORDER);
        return roles;
    }

    void createNewRole() {
        eventBus.fireEvent(Event.newShowEvent(SystemRoleManagementPresenter.class));
    }

    void editRole(SystemRole role) {
        eventBus.fireEvent(Event.newShowEvent(SystemRoleManagementPresenter.class, role));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without the read right, a warning is shown and navigation is marked forbidden, so no
        // view is built or replaced.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }

        // A fresh view is built when the page is opened from the menu or no view exists yet. Other
        // arrivals reuse the existing view and only reload its rows.
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new SystemRoleListView(this);
        } else {
            listView.refreshTable();
        }

        UIUtils.setMainContent(listView);
    }

    /**
     * Role pages keep the tree path unchanged.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    public SystemRoleManagementService getRoleService() {
        return roleService;
    }

    SystemRightService getRightService() {
        return rightService;
    }

    /**
     * The progress window gets both services and a result handler that reloads the table whenever
     * it is called with a status. listView must already exist, which a permitted showView
     * guarantees.
     */
    void importRoles() {
        RolesImporterProgressWindow progress = new RolesImporterProgressWindow(roleService, rightService,
                ImportResultHandlerGUI.wrap(status -> listView.refreshTable()));
        UI.getCurrent().addWindow(progress);
    }

}
