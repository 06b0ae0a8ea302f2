/*
 * Handles the page reached from a reset link. showView resolves the token from the event
 * parameters to a user and shows the new-password form only if one is found. setNewPassword uses
 * that stored user, so it must run after a successful showView; it checks that both entries match,
 * activates a new user, changes the password and closes the user's token. The instance is UI
 * scoped, so the stored user belongs to one UI.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static com.vaadin.ui.Notification.Type.ERROR_MESSAGE;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.AbstractStartPresenter;

@SpringComponent
@UIScope
public class SetNewPasswordPresenter extends AbstractStartPresenter {
	private static final Logger LOGGER = LoggerFactory.getLogger(SetNewPasswordPresenter.class);
	@Autowired
	private UserManagementService userService;
	@Value("${mpp.url}")
	private String applicationUrl;
	private SystemUser user;

	@Override
	public void showView(ShowEventParameters parameters) {
		SetNewPasswordView view = new SetNewPasswordView();
		// The token string arrives in the event's other parameter; an unknown token yields a null
		// user and an error notification instead of the form.
		String token = (String) parameters.getOther();
		user = userService.getUserByPasswordToken(token);
		if (user == null) {
			Notification.show(message("authentication.resetPassword.incorrectToken"), ERROR_MESSAGE);
		} else {
			view.init(this, applicationVersion);
			UIUtils.setWindow(view);
		}
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	void setNewPassword(String password, String confirmedPassword) {
		if (password.equals(confirmedPassword)) {
			// The steps run in order, and an exception in any of them skips the rest, leaves
			// earlier steps applied and shows an error instead of success.
			try {
				activateUserIfNew();
				userService.changePassword(user.getId(), password, true);
				setPasswordTokenAsClosed();
				Notification.show(message("authentication.resetPassword.success"));
			} catch (Exception e) {
				LOGGER.error("", e);
				Notification.show(message("authentication.resetPassword.error"), ERROR_MESSAGE);
				LOGGER.warn("Password reset problem: " + e.getMessage());
			}
		} else {
			Notification.show(message("authentication.resetPassword.typedPasswordsDiffer"), ERROR_MESSAGE);
		}
	}

	private void activateUserIfNew() {
		if (user.getStatus() == UserStatus.NEW_UNACTIVATED) {
			user.setStatus(UserStatus.ACTIVE);
			userService.modify(user);
		}
	}

	private void setPasswordTokenAsClosed() {
		// The token is found by the user's email, not by the token string from the link; when none
		// is found nothing is closed.
		ResetPasswordToken token = userService.getPasswordTokenByEmail(user.getEmail());
		if (token != null) {
			token.setStatus(ResetPasswordStatus.CLOSED);
			userService.persistPasswordToken(token);
		}
	}

	String getApplicationUrl() {
		return applicationUrl;
	}
}
