/*
 * Builds the shared start screen: a box holding the logo, the build version and a form supplied by
 * a subclass, over a background coloured from the presenter's settings. Subclasses call setColor
 * on their widgets so the configured text colour applies to them. They call reloadApp to clear
 * security, close the session and send the browser back to the app.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.server.Page;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.v7.ui.Label;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

public abstract class AbstractStartView extends CssLayout {

    private static final long serialVersionUID = -818579845791980640L;
    private Image image = new Image(null, UITheme.MPP_START_LOGO);
    protected transient AbstractStartPresenter presenter;
    protected boolean textChanged;

    protected CssLayout insideBlock;

    public void init(AbstractStartPresenter presenter, BuildVersionLabel applicationVersion) {
        // Only the first init call takes effect; later calls are ignored because presenter is
        // already set.
        if (this.presenter == null) {
            this.presenter = presenter;
            setSizeFull();
            setDynamicBackground();
			// setDynamicBackground must run before addBox, so that textChanged is already set when
			// addMainForm calls setColor.
			addBox(applicationVersion);
		}
	}

	private void addBox(BuildVersionLabel applicationVersion) {
		insideBlock = new CssLayout();
		insideBlock.setStyleName("start-box");
		addLogo();
		addVersion(applicationVersion);
		addMainForm();
		addComponent(insideBlock);
	}

	private void setDynamicBackground() {
		textChanged = false;
		String color = presenter.getHeaderColor();
		Page.Styles styles = Page.getCurrent().getStyles();
		// Both blank values and the literal "null" default from the presenter's @Value mean no
		// colour is applied.
		if (StringUtils.isNotBlank(color) && !"null".equals(color)) {
			// The configured colour text is inserted into the page CSS exactly as given.
			styles.add(".headerColor { background:" + color + "; }");
			addStyleName("headerColor");
		}

		String textColor = presenter.getTextColor();
		if (StringUtils.isNotBlank(textColor) && !"null".equals(textColor)) {
			styles.add(".v-caption-startText { color:" + textColor + "; }");
			styles.add(".v-label-startText { color:" + textColor + "; }");
			textChanged = true;
		}
	}

	private void addLogo() {

		image.setStyleName("logo");

		insideBlock.addComponent(image);
	}

	private void addVersion(BuildVersionLabel applicationVersion) {
		Label version = new Label(applicationVersion.getVersion());
		version.setStyleName("build-version");
		insideBlock.addComponent(version);
	}

	protected abstract void addMainForm();

	protected void reloadApp() {
		// The security context is cleared and the session closed before the redirect, so the
		// reloaded "app" page starts without the old login.
		SecurityContextHolder.clearContext();
		getUI().getSession().close();
		getUI().getPage().setLocation("app");
	}

	protected void setColor(Component component) {
		if (textChanged) {
			component.addStyleName("startText");
		}
	}
}
