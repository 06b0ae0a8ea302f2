/*
 * Builds the form for requesting a reset link: one email field, a reset button bound to Enter and
 * a back button. The components are created in the constructor and placed into insideBlock in the
 * addMainForm override. A click forwards the typed address to the presenter given to init.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static com.vaadin.event.ShortcutAction.KeyCode.ENTER;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import pl.dormezo.mpp.ui.layout.login.AbstractStartView;

public class ResetPasswordView extends AbstractStartView {

	private static final long serialVersionUID = 1172677031409924402L;
	private final TextField emailField;
	private final Button resetButton;
	private final Button backButton;

	public ResetPasswordView() {
		emailField = new TextField(message("authentication.resetPassword.typeEmailAddress"));
		resetButton = new Button(message("authentication.resetPassword"));
		backButton = new Button(message("common.goback"));
	}

	@Override
	protected void addMainForm() {
		addFields();
		addResetButton();
		addBackButton();
	}

	private void addFields() {
		emailField.setRequiredIndicatorVisible(true);
		emailField.focus();
		emailField.setStyleName("first-field");
		setColor(emailField);
		insideBlock.addComponent(emailField);
	}

	private void addResetButton() {
		resetButton.setStyleName("reset");
		insideBlock.addComponent(resetButton);
		// The presenter is cast to ResetPasswordPresenter, so this view must be initialized by
		// that presenter; after the call the field is cleared and refocused so another address can
		// be typed.
		resetButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 6502623468514999699L;

			@Override
			public void buttonClick(Button.ClickEvent clickEvent) {
				((ResetPasswordPresenter) presenter).resetPassword(emailField.getValue());
				emailField.clear();
				emailField.focus();
			}
		});
		resetButton.setId("rpv-resetBtn");
		// Pressing Enter fires the same click listener as the button.
		resetButton.setClickShortcut(ENTER);
	}

	private void addBackButton() {
		backButton.setStyleName("back");
		backButton.addStyleName("link");
		insideBlock.addComponent(backButton);
		backButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 7532660696926710122L;

			@Override
			public void buttonClick(Button.ClickEvent clickEvent) {
				reloadApp();
			}
		});
		backButton.setId("rpv-backBtn");
	}
}
