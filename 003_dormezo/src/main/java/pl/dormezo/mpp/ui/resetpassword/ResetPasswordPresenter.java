/*
 * Shows the form for requesting a reset link and, when the form submits an address, creates or
 * refreshes a reset token for a matching user, which the scheduled sender later mails.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.AbstractStartPresenter;

@SpringComponent
@UIScope
public class ResetPasswordPresenter extends AbstractStartPresenter {

	@Autowired
	private UserManagementService userService;

	@Override
	public void showView(ShowEventParameters parameters) {
		ResetPasswordView view = new ResetPasswordView();
		view.init(this, applicationVersion);
		UIUtils.setWindow(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	/**
	 * The same success notification appears whether or not a user has that address, so the reply
	 * does not depend on the lookup.
	 */
	void resetPassword(String email) {
		if (userService.getUserByEmail(email) != null) {
			userService.addOrUpdateResetPasswordToken(email);
		}
		Notification.show(message("authentication.resetPassword.linkSentSuccessfully"));
	}
}
