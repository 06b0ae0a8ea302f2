/*
 * Fills the start box with a logged-out message and a log-in-again button. The button calls
 * reloadApp, which clears security, closes the session and reloads the app.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.ui.Button;
import com.vaadin.v7.ui.Label;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

@Component
@Scope("prototype")
public class LoggedOutView extends AbstractStartView {

	private static final long serialVersionUID = 125607073508992779L;

	@Value("${mpp.url}")
	private String mppHome;

	@Override
	protected void addMainForm() {
		addLogOutSuccessfullyLabel();
		addLogAgainButton();
	}

	private void addLogOutSuccessfullyLabel() {
		Label l = new Label(Messages.message("authentication.loggedOut.loggedOutSuccessfully"));
		l.setSizeUndefined();
		l.setStyleName("first-field");
		// Takes the configured text colour only when one was set.
		setColor(l);
		insideBlock.addComponent(l);
	}

	private void addLogAgainButton() {
		Button lab = UIToolKit.newButton()
				.withCaption(Messages.message("authentication.loggedOut.logInAgain"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 7928693881614203469L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						reloadApp();
					}
				}).build();
		// setStyleName here replaces any style the toolkit builder may have set on the button.
		lab.setStyleName("login-again");
		lab.setId("lov-loginAgain");
		insideBlock.addComponent(lab);
	}
}
