/*
 * A UI-scoped Spring presenter behind the user details view, registered for navigation under its
 * path. showView checks the read right, then builds a view around either the user passed in the
 * event or a new blank user. The view calls back here to save or update users, list roles, look
 * users up by e-mail or login, change passwords and load login history. The reset-token setting is
 * read once at construction and given to every view this presenter creates.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SecurityUtils;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.resetpassword.PasswordTokenConfiguration;

/**
 * Class is responsible for managing user details window.
 */
@SpringComponent
@UIScope
@Navigateable("/users/userDetails")
public class UserManagementPresenter implements ShowablePresenter {

  private static final Logger log = LoggerFactory.getLogger(UserManagementPresenter.class);

  /**
   * Sets how a new user's first password is set. Each constant carries the caption returned by
   * toString, used for display, and the status the user is saved with. A typed password saves the
   * user as ACTIVE, and a mailed link saves them as NEW_UNACTIVATED.
   */
  enum PasswordInitMethod {
    TYPE_PASSWORD(Messages.message("settings.users.password.enterPassword"), UserStatus.ACTIVE),
    SEND_RESET_TOKEN_TO_EMAIL(Messages.message("settings.users.password.sendActivationLink"), UserStatus.NEW_UNACTIVATED);

    private final String caption;
    private final UserStatus initialUserStatus;

    PasswordInitMethod(String caption, UserStatus initialUserStatus) {
      this.caption = caption;
      this.initialUserStatus = initialUserStatus;
    }

    @Override
    public String toString() {
      return caption;
    }

    public UserStatus getInitialUserStatus() {
      return initialUserStatus;
    }
  }

  private EventBus eventBus;

  private UserManagementService userService;

  private SystemRoleManagementService roleService;

  private LoginEventService loginEventService;

  private UserManagementView view;

  private boolean tokenSenderEnabled;

  @Autowired
  public UserManagementPresenter(EventBus eventBus,
          UserManagementService userService,
          SystemRoleManagementService roleService,
          LoginEventService loginEventService,
          PasswordTokenConfiguration tokenConfiguration) {
    this.eventBus = eventBus;
    this.userService = userService;
    this.roleService = roleService;
    this.loginEventService = loginEventService;
    this.tokenSenderEnabled = tokenConfiguration.isSendResetPasswordTokens();
  }

  public SystemUser findByEmail(String emailFieldValue) {
    return userService.getUserByEmail(emailFieldValue);
  }

  public void saveNewUser(SystemUser user, PasswordInitMethod pim) {
    log.info("Adding new user: {}", user.getLogin());

    // The status is set before add, so the stored user already has the status that matches the
    // chosen method. A reset token is requested only for the e-mail method, and only after the
    // user has been added.
    user.setStatus(pim.getInitialUserStatus());
    userService.add(user, true);

    if (pim == PasswordInitMethod.SEND_RESET_TOKEN_TO_EMAIL) {
      userService.addOrUpdateResetPasswordToken(user.getEmail());
    }
  }

  public void updateExistingUser(SystemUser user) {
    log.info("Modifying existing user: {}", user.getLogin());
    userService.modify(user);
  }

  public List<SystemRole> getRoles() {
    return roleService.getRoles();
  }

  @Override
  public void showView(ShowEventParameters parameters) {
    // Without the read right, the navigation is marked forbidden and the current main content is
    // left in place.
    if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_R.name())) {
      Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
      parameters.setNavigationForbiden(true);
      return;
    }

    SystemUser user = null;
    // The navigation event's extra object carries the user to edit. When it is absent, a blank
    // SystemUser is used so the view creates a new user.
    if (parameters.getOther() != null) {
      user = (SystemUser) parameters.getOther();
    } else {
      user = new SystemUser();
    }
    view = new UserManagementView(this, user, tokenSenderEnabled);
    UIUtils.setMainContent(view);
  }

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
    return UpdateTreeParameters.createUnchangedPath();
  }

  public boolean isNavigateBackPossible() {
    return eventBus.isBackNavigation();
  }

  /**
   * This does nothing when the event bus has no back navigation available.
   */
  public void processBack() {
    if (isNavigateBackPossible()) {
      eventBus.fireBack();
    }
  }

  /**
   * Checks run in a fixed order and each one returns a failure result instead of throwing. First
   * the access right is checked, then the current password, then that the new password matches its
   * confirmation. Only after all three does the service call run.
   */
  @Secured("SYSTEM_CONFIG_ACCESS")
  OperationResult changePassword(final Integer userId, final String yourPassword, final String newPassword, final String confirmedNewPassword) {
    if (!UserRoleChecker.hasRight("SYSTEM_CONFIG_ACCESS")) {
      return new OperationResult(false, Messages.message("authentication.login.accessDenied"));
    }
    // requireNonNull throws if no user is logged in, so that case escapes as an exception rather
    // than an OperationResult.
    SystemUser loggedInUser = Objects.requireNonNull(UserRoleChecker.currentUser()).getUser();

    // The typed current password is encoded with encryptPassword and compared with the logged-in
    // user's stored value. userId only selects whose password the service changes.
    if (!loggedInUser.getPassword().equals(SecurityUtils.encryptPassword(yourPassword))) {
      return new OperationResult(false, Messages.message("settings.users.password.yourPasswordIncorrect"));
    }

    if (!newPassword.equals(confirmedNewPassword)) {
      return new OperationResult(false, Messages.message("settings.users.password.errorPasswordsMismatch"));
    }
    try {
      log.debug("changing password for user with id: {}", userId);
      userService.changePassword(userId, newPassword, true);
    } catch (Exception e) {
      log.warn("Error while changing password: " + e.getMessage(), e);
      return new OperationResult(false, Messages.message("settings.users.password.wasntChanged"));
    }
    return new OperationResult(true, Messages.message("settings.users.password.changedSuccessfully"));
  }

  /**
   * A simple carrier for the outcome of changePassword: a success flag plus a localized message
   * that the dialog shows as is.
   */
  static class OperationResult {
    private boolean success;
    private String details;

    public boolean isSuccess() {
      return success;
    }

    public String getDetails() {
      return details;
    }

    OperationResult(boolean success, String details) {
      this.success = success;
      this.details = details;
    }
  }

  /**
   * Loads every login event of the user and converts each one into a LoginDto holding a local
   * date-time and the result type. It wraps them in an in-memory provider, which
   * LoginHistoryWindow sorts and filters.
   */
  ListDataProvider<LoginDto> getLoginEventsDataProvider(Integer userId) {
    return new ListDataProvider(loginEventService.getLoginEvents(userId)
            .stream()
            .map(loginEvent -> new LoginDto(convertToLocalDate(loginEvent.getDate()), loginEvent.getResult()))
            .collect(Collectors.toList()));
  }

  private LocalDateTime convertToLocalDate(Date date) {
    // The JVM's default zone is used, so the same stored instant shows a different wall-clock time
    // on servers set to different zones.
    return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
  }

  /**
   * Returns all login event types in declaration order, for the result filter's combo box.
   */
  Collection<LoginEvent.Type> getLoginEventTypes() {
    return Arrays.asList(LoginEvent.Type.values());
  }

  public SystemUser findByLogin(String login) {
    return userService.getUserByLogin(login);
  }

  /**
   * An inner, non-static row type, so each instance keeps a reference to this presenter. Equality
   * and hash use only the date-time and the result, so two rows with the same time and result
   * count as equal.
   */
  class LoginDto {
    LocalDateTime dateTime;
    LoginEvent.Type result;

    LoginDto(LocalDateTime dateTime, LoginEvent.Type result) {
      this.dateTime = dateTime;
      this.result = result;
    }

    LocalDateTime getDateTime() {
      return dateTime;
    }

    LoginEvent.Type getResult() {
      return result;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      LoginDto loginDto = (LoginDto) o;
      return Objects.equals(dateTime, loginDto.dateTime) &&
              result == loginDto.result;
    }

    @Override
    public int hashCode() {
      return Objects.hash(dateTime, result);
    }
  }
}
