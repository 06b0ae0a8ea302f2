/*
 * Builds and feeds the users list screen. showView first checks the read right for user
 * configuration, then either creates a UsersListView or refreshes the existing one, and mounts it
 * as main content. The view calls back into this presenter for its data and actions. getUsers maps
 * each SystemUser from the service to a flat UserListingDto. createNewUser and editUser fire show
 * events for UserManagementPresenter. importUsers opens an import window whose result handler
 * reloads the grid. Because the class is UI-scoped, one instance and its listView field persist
 * across navigations within a UI.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.authorization.users.imports.UsersImporterProgressWindow;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/users")
public class UsersListPresenter implements ShowablePresenter {

    /**
     * One grid row. It holds only the values the view displays and filters on, with the user's
     * roles reduced to their codes.
     */
    class UserListingDto {
        private int id;
        private String login;
        private String firstName;
        private String lastName;
        private LocalDateTime createDateTime;
        private UserStatus status;
        private Set<String> roles;

        int getId() {
            return id;
        }

        void setId(int id) {
            this.id = id;
        }

        String getLogin() {
            return login;
        }

        void setLogin(String login) {
            this.login = login;
        }

        String getFirstName() {
            return firstName;
        }

        void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        String getLastName() {
            return lastName;
        }

        void setLastName(String lastName) {
            this.lastName = lastName;
        }

        LocalDateTime getCreateDateTime() {
            return createDateTime;
        }

        void setCreateDateTime(LocalDateTime createDateTime) {
            this.createDateTime = createDateTime;
        }

        UserStatus getStatus() {
            return status;
        }

        void setStatus(UserStatus status) {
            this.status = status;
        }

        Set<String> getRoles() {
            return roles;
        }

        void setRoles(Set<String> roles) {
            this.roles = roles;
        }

        /**
         * Compares all seven fields, including the role-code set, and hashCode hashes the same
         * fields, so two rows built from identical user data are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserListingDto that = (UserListingDto) o;
            return id == that.id &&
                    Objects.equals(login, that.login) &&
                    Objects.equals(firstName, that.firstName) &&
                    Objects.equals(lastName, that.lastName) &&
                    Objects.equals(createDateTime, that.createDateTime) &&
                    status == that.status &&
                    Objects.equals(roles, that.roles);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, login, firstName, lastName, createDateTime, status, roles);
        }
    }

    @Autowired
    EventBus eventBus;

    @Autowired
    UserManagementService userService;

    @Autowired
    SystemRoleManagementService roleService;

    /**
     * Null until the first permitted showView. refreshGrid and the import callback dereference it,
     * so they rely on showView having built a view first.
     */
    private UsersListView listView;

    /**
     * Sorting is applied to SystemUser before mapping, so row order is fixed by
     * UserUtils.userLoginComparator. The view wraps this list directly in its data provider and
     * later clears and refills it.
     */
    public List<UserListingDto> getUsers() {
        return userService.getUsers()
                .stream()
                .sorted(UserUtils.userLoginComparator)
                .map(this::createListingDto)
                .collect(Collectors.toList());
    }

    /**
     * Copies the scalar fields, converts the creation Date, and collects role codes into a set.
     * Duplicate codes therefore collapse and their order is lost; the view re-sorts them when
     * rendering.
     */
    private UserListingDto createListingDto(SystemUser su) {
        UserListingDto dto = new UserListingDto();

        dto.setId(su.getId());
        dto.setLogin(su.getLogin());
        dto.setFirstName(su.getFirstName());
        dto.setLastName(su.getLastName());
        dto.setCreateDateTime(convertToLocalDateTime(su.getCreateDate()));
        dto.setStatus(su.getStatus());

        dto.setRoles(su.getRoles()
                .stream()
                .map(SystemRole::getCode)
                .collect(Collectors.toSet()));

        return dto;
    }

    /**
     * Interprets the instant in the JVM default time zone, so the shown time and the date used by
     * the creation-date filter depend on that zone. The date must be non-null because toInstant is
     * called on it.
     */
    private LocalDateTime convertToLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    void createNewUser() {
        eventBus.fireEvent(Event.newShowEvent(UserManagementPresenter.class));
    }

    /**
     * The show-event payload is the user loaded again from the service by id, not the grid row.
     */
    void editUser(int userId) {
        eventBus.fireEvent(Event.newShowEvent(UserManagementPresenter.class, userService.getUser(userId)));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without the read right, a warning is shown and navigation is marked forbidden. Returning
        // early leaves any existing view untouched.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }

        // A menu navigation always builds a new view, which discards its grid filters. Any other
        // show keeps the current view and only reloads its rows.
        if (isNewOrCalledFromMenu(parameters)) {
            listView = new UsersListView(this);
        } else {
            listView.refreshGrid();
        }

        UIUtils.setMainContent(listView);
    }

    private boolean isNewOrCalledFromMenu(ShowEventParameters parameters) {
        return listView == null || parameters.isFireFromMenu();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    public UserManagementService getService() {
        return userService;
    }

    /**
     * The import window gets both services. Its wrapped handler reloads the grid whenever a status
     * is reported, whatever that status is.
     */
    void importUsers() {
        UsersImporterProgressWindow progress =
                new UsersImporterProgressWindow(userService, roleService,
                        ImportResultHandlerGUI.wrap(status -> listView.refreshGrid()));
        UI.getCurrent().addWindow(progress);
    }

    Collection<UserStatus> getStatuses() {
        return Arrays.asList(UserStatus.values());
    }
}
