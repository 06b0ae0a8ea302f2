/*
 * UI-scoped presenter for the "/roles/roleDetails" page, where one role is created or edited
 * together with its users and rights. showView checks the read right and builds a new
 * SystemRoleManagementView around a BeanItem of the role passed in the show event, or of a blank
 * role. The view then calls saveOrUpdate and saveUserRoleRelations to persist changes, and remove
 * to delete and return to the role list. It uses getAllUsers and getAllRights to fill its choices.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.util.BeanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/roles/roleDetails")
public class SystemRoleManagementPresenter implements ShowablePresenter {

    @Autowired
    private EventBus eventBus;
    @Autowired
    private SystemRoleManagementService roleService;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private SystemRightService rightService;
    private SystemRoleManagementView view;


    /**
     * An id of 0 marks a role that is not yet stored, so it goes to add. Any other id goes to
     * modify.
     */
    void saveOrUpdate(SystemRole role) {
        if (role.getId() == 0) {
            roleService.add(role);
        } else {
            roleService.modify(role);
        }
    }

    /**
     * After the role is removed by id, the role list page is shown.
     */
    public void remove(SystemRole role) {
        roleService.remove(role.getId());
        eventBus.fireEvent(Event.newShowEvent(SystemRoleListPresenter.class));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"),
                    Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        SystemRole role;
        // When present, the event payload must be a SystemRole. editRole in the list presenter
        // sends one, while createNewRole sends none.
        if (parameters.getOther() != null) {
            role = (SystemRole) parameters.getOther();
        } else {
            role = new SystemRole();
        }

        // A new view is built on each visit, replacing any previous one.
        view = new SystemRoleManagementView(this, new BeanItem<>(role));
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * The service's list is sorted in place by login using UserUtils.userLoginComparator.
     */
    List<SystemUser> getAllUsers() {
        List<SystemUser> allUsers = userService.getUsers();
        allUsers.sort(UserUtils.userLoginComparator);
        return allUsers;
    }

    /**
     * Computes both set differences using SystemUser equality. For example, old {a, b} and new {b,
     * c} remove the role from a and add it to c, leaving b untouched. Removals are sent before
     * additions, and each service call is made even when its list is empty.
     */
    void saveUserRoleRelations(Set<SystemUser> oldUsers, Set<SystemUser> newUsers, SystemRole role) {
        List<SystemUser> usersToDeleteRole = new ArrayList<>();
        for (SystemUser u : oldUsers) {
            if (!newUsers.contains(u)) {
                usersToDeleteRole.add(u);
            }
        }
        userService.removeRoleFromUsers(usersToDeleteRole, role);
        List<SystemUser> usersToAddRole = new ArrayList<>();
        for (SystemUser u : newUsers) {
            if (!oldUsers.contains(u)) {
                usersToAddRole.add(u);
            }
        }
        userService.addRoleToUsers(usersToAddRole, role);
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Navigates back only when the event bus reports that back navigation is possible; otherwise
     * nothing happens.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    List<SystemRightDto> getAllRights() {
        return rightService.getRights();
    }
}
