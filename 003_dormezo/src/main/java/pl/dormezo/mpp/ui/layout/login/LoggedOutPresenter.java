/*
 * Shows the logged-out screen by building a new LoggedOutView, initialising it with this presenter
 * and the version label, and setting it as the window. The navigation tree path stays unchanged.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
public class LoggedOutPresenter extends AbstractStartPresenter {

	@Override
	public void showView(ShowEventParameters parameters) {
		LoggedOutView view = new LoggedOutView();
		view.init(this, applicationVersion);
		UIUtils.setWindow(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

}
