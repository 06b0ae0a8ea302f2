/*
 * A login form inside the start box: user name and password fields, a login button that Enter also
 * presses, and an optional forgotten-password link. Clicks are forwarded to the presenter given to
 * init, which is cast to LoginPresenter. So the view must be initialised by a LoginPresenter
 * before any click.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import pl.dormezo.mpp.ui.Messages;

public class LoginView extends AbstractStartView {

	private static final long serialVersionUID = 1290359066252466324L;

	private final TextField txtUsername = new TextField(Messages.message("authentication.login.user"));
	private final PasswordField txtPassword = new PasswordField(Messages.message("authentication.login.password"));
	private final Button btnLogin = new Button(Messages.message("authentication.login"));
	private final Button btnForgottenPassword = new Button(Messages.message("authentication.login.forgottenPassword"));
	private boolean tokenSenderEnabled;

	/**
	 * Package-private; LoginPresenter passes its configured token flag.
	 */
	LoginView(boolean tokenSenderEnabled) {
		this.tokenSenderEnabled = tokenSenderEnabled;
	}

	@Override
	protected void addMainForm() {
		addFields();
		addLoginButton();
		if (tokenSenderEnabled) {
			addForgottenPasswordButton();
		}
	}

	private void addFields() {
		txtUsername.setStyleName("first-field");
		txtUsername.setId("lv-username");
		// Focus starts on the user name field.
		txtUsername.focus();
		setColor(txtUsername);
		txtPassword.setStyleName("user-password");
		txtPassword.setId("lv-password");
		setColor(txtPassword);

		insideBlock.addComponent(txtUsername);
		insideBlock.addComponent(txtPassword);
	}

	private void addLoginButton() {
		insideBlock.addComponent(btnLogin);
		btnLogin.setStyleName("login");
		btnLogin.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 3055423604590459497L;

			@Override
			public void buttonClick(Button.ClickEvent clickEvent) {
				// The HTTP session is reinitialised before authentication, so the logged-in user
				// gets a new session rather than the one used before login.
				VaadinService.reinitializeSession(VaadinService.getCurrentRequest());
				((LoginPresenter) presenter).tryToLogin(txtUsername.getValue(), txtPassword.getValue());
			}
		});
		btnLogin.setId("lv-loginBtn");
		// Enter presses the login button, so users can submit without clicking.
		btnLogin.setClickShortcut(KeyCode.ENTER);
	}

	private void addForgottenPasswordButton() {
		insideBlock.addComponent(btnForgottenPassword);
		btnForgottenPassword.setStyleName("forgotten-password");
		btnForgottenPassword.addStyleName("link");
		// Only added when tokenSenderEnabled is true, so without it no reset-password path is
		// offered here.
		btnForgottenPassword.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 2927380398300576695L;

			@Override
			public void buttonClick(Button.ClickEvent clickEvent) {
				((LoginPresenter) presenter).goToResetPasswordView();
			}
		});
		btnForgottenPassword.setId("lv-forgottenPasswordBtn");
	}
}
