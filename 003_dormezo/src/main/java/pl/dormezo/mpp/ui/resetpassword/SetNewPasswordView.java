/*
 * Builds the form for choosing a new password: two password fields and a button that sends both
 * values to the presenter. After the click the form is replaced by a link to the application URL
 * that the presenter supplies, whatever outcome the presenter's notification reports.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Link;
import com.vaadin.v7.ui.PasswordField;

import pl.dormezo.mpp.ui.layout.login.AbstractStartView;

public class SetNewPasswordView extends AbstractStartView {

	private static final long serialVersionUID = 1172677031409924402L;
	private Button setPasswordButton;
	private final PasswordField newPasswordField;
	private final PasswordField confirmedPasswordField;

	public SetNewPasswordView() {
		newPasswordField = new PasswordField(message("authentication.resetPassword.newPassword"));
		confirmedPasswordField = new PasswordField(message("authentication.resetPassword.confirmPassword"));
	}

	@Override
	protected void addMainForm() {
		addFields();
		addSetPasswordButton();
	}

	private void addFields() {
		newPasswordField.setStyleName("first-field");
		confirmedPasswordField.setStyleName("user-password");
		insideBlock.addComponent(newPasswordField);
		insideBlock.addComponent(confirmedPasswordField);
	}

	private void addSetPasswordButton() {
		// The button is created here rather than in the constructor, so it stays null until
		// addMainForm runs.
		setPasswordButton = new Button(message("authentication.resetPassword.setPassword"));
		setPasswordButton.setStyleName("login");
		insideBlock.addComponent(setPasswordButton);
		setPasswordButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 7910118402038990157L;

			@Override
			public void buttonClick(Button.ClickEvent clickEvent) {
				((SetNewPasswordPresenter) presenter).setNewPassword(newPasswordField.getValue(), confirmedPasswordField.getValue());
				setRedirectLink();
			}
		});
	}

	private void setRedirectLink() {
		// Removing all components drops the fields and the button, so the password cannot be
		// submitted again from this view.
		insideBlock.removeAllComponents();
		Link applicationLink = new Link(message("authentication.resetPassword.clickHereToGoToLoginPage"),
				new ExternalResource(((SetNewPasswordPresenter) presenter).getApplicationUrl()));
		applicationLink.addStyleName("reset-link");
		insideBlock.addComponent(applicationLink);
	}
}
