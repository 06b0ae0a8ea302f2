/*
 * Drives the login screen. showView builds a LoginView that offers the reset-password link only
 * when token sending is enabled. tryToLogin authenticates through AccessGateway, then either fires
 * a show event for MainPresenter or shows an error notification with the failure details.
 * goToResetPasswordView fires a show event for ResetPasswordPresenter, and the navigation tree
 * path is left unchanged.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.security.AuthResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.resetpassword.PasswordTokenConfiguration;
import pl.dormezo.mpp.ui.resetpassword.ResetPasswordPresenter;
import pl.dormezo.mpp.ui.security.AccessGateway;

@SpringComponent
@UIScope
public class LoginPresenter extends AbstractStartPresenter {

	private AccessGateway accessGateway;
	private boolean tokenSenderEnabled;

	@Autowired
	public LoginPresenter(AccessGateway accessGateway, PasswordTokenConfiguration tokenConfiguration) {
		this.accessGateway = accessGateway;
		// The token flag is read once, here, so each view built later uses this value.
		this.tokenSenderEnabled = tokenConfiguration.isSendResetPasswordTokens();
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		LoginView loginView = new LoginView(tokenSenderEnabled);
		loginView.init(this, applicationVersion);
		UIUtils.setWindow(loginView);
	}

	public void tryToLogin(String login, String password) {
		AuthResult authenticate = accessGateway.authenticate(login, password);
		if (authenticate.isSuccess()) {
			showMainView();
		} else {
			notifyProblem(authenticate);
		}
	}

	/**
	 * The notification title is a fixed message, and its detail text comes from the failed
	 * AuthResult.
	 */
	void notifyProblem(AuthResult authenticate) {
		Notification.show(
				Messages.message("authentication.login.accessDenied"),
				authenticate.getDetails(),
				Notification.Type.ERROR_MESSAGE);
	}

	public void showMainView() {
		eventBus.fireEvent(Event.newShowEvent(MainPresenter.class));
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	public void goToResetPasswordView() {
		eventBus.fireEvent(Event.newShowEvent(ResetPasswordPresenter.class));
	}

}
