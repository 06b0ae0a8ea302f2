/*
 * Serves as the Vaadin Spring UI for every path. On startup it adds context help, installs an
 * error handler and chooses the first screen. It checks the request path first (password reset,
 * logged-out page), then autologin, then CAS, and otherwise opens the login presenter. Screens are
 * opened by registering the navigation controller on an EventBus bean from the application context
 * and firing a show event for a presenter class. The error handler walks each exception to its
 * root cause, shows a notification for access denial and logs everything else before default
 * handling.
 */
package pl.dormezo.mpp.ui;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Title;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.VaadinRequest;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.UI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.vaadin.jonatan.contexthelp.ContextHelp;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.service.security.AuthResult;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.NavigationController;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.layout.login.LoggedOutView;
import pl.dormezo.mpp.ui.layout.login.LoginPresenter;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.resetpassword.ResetPasswordPresenter;
import pl.dormezo.mpp.ui.resetpassword.SetNewPasswordPresenter;
import pl.dormezo.mpp.ui.security.AccessGateway;
import pl.dormezo.mpp.ui.security.CasAuthenticator;

@Title("HYPERON")
@Theme("dormezo")
@SpringUI(path = "/*")
@StyleSheet("https://fonts.googleapis.com/css?family=Open+Sans:300,400,600,700&amp;subset=latin-ext")
@Widgetset("pl.dormezo.mpp.widgetset.MyAppWidgetSet")
public class UIViewImpl extends UI implements UIView {

    private static final long serialVersionUID = -5326935536795816137L;
    private static final Logger log = LoggerFactory.getLogger(UIViewImpl.class);

    /**
     * One context-help extension per UI instance; init attaches it, and getContexHelp reaches it
     * statically through the current UI.
     */
    private final ContextHelp contextHelp = new ContextHelp();

    /**
     * The injected beans are transient, so they are left out of the serialized UI state.
     */
    @Autowired
    private transient ApplicationContext applicationContext;
    @Autowired
    private transient CasAuthenticator casAuthenticator;
    @Autowired
    private transient AccessGateway accessGateway;
    @Autowired
    private transient NavigationController navigationController;

    /**
     * Defaults to empty, so CAS is used only when the property equals "cas", in any letter case.
     */
    @Value("${authType:}")
    private String authType;

    @Value("${mpp.authentication.autologin}")
    private boolean autologin;

    @Override
    public void setMainContent(Component newComponent) {
        setContent(newComponent);
        // Full size is applied to every new content component, so callers need not set it.
        newComponent.setSizeFull();
    }

    @Override
    public Component getMainContent() {
        return getContent();
    }

    @Override
    protected void init(VaadinRequest vaadinRequest) {
        contextHelp.extend(this);
        setErrorHandler();
        // The path checks come first, so the reset-password and logged-out pages are reachable
        // even when autologin or CAS is on.
        if ("/resetPassword".equals(vaadinRequest.getPathInfo())) {
            showResetPasswordView(vaadinRequest);
        } else if ("/loggedOut".equals(vaadinRequest.getPathInfo())) {
            showLoggedOutView();
        } else if (autologin) {
            // Autologin signs in the system username without a password; when that fails, only an
            // error notification is shown and no view is set.
            AuthResult authResult = accessGateway.authenticateOmittingPassword(LoginHelper.getSystemUsername());
            if (authResult.isSuccess()) {
                showInitView(applicationContext.getBean(EventBus.class), MainPresenter.class, null);
            } else {
                Notification.show(message("authentication.accessDenied"), Type.ERROR_MESSAGE);
            }
        } else if (isCasAuthentication()) {
            // The main view is opened only when CAS authentication succeeds and no redirect was
            // issued for ticket parameters; otherwise nothing is shown here.
            if (casAuthenticator.authenticate(vaadinRequest) && !casAuthenticator
                    .redirectToHomePageIfCasTicketInParameters(vaadinRequest)) {
                showInitView(applicationContext.getBean(EventBus.class), MainPresenter.class, null);
            }
        } else {
            showInitView(applicationContext.getBean(EventBus.class), LoginPresenter.class, null);
        }
    }

    private void showLoggedOutView() {
        LoggedOutView loggedOutView = applicationContext.getBean(LoggedOutView.class);
        setContent(loggedOutView);
        setSizeFull();
    }

    private void showResetPasswordView(VaadinRequest vaadinRequest) {
        // With no token the user requests a reset; with a token, that token is passed as the show
        // event's parameter to the set-new-password presenter.
        if (StringUtils.isEmpty(vaadinRequest.getParameter("token"))) {
            showInitView(applicationContext.getBean(EventBus.class), ResetPasswordPresenter.class, null);
        } else {
            String token = vaadinRequest.getParameter("token");
            showInitView(applicationContext.getBean(EventBus.class), SetNewPasswordPresenter.class, token);
        }
    }

    private boolean isCasAuthentication() {
        return StringUtils.equalsIgnoreCase("cas", authType);
    }

    private void setErrorHandler() {
        setErrorHandler(new DefaultErrorHandler() {

            private static final long serialVersionUID = -6353388845325205430L;

            @Override
            public void error(final com.vaadin.server.ErrorEvent event) {
                // Walks the cause chain and acts only at the link whose cause is null, so each
                // error is handled once, based on its root cause.
                for (Throwable t = event.getThrowable(); t != null; t = t.getCause()) {
                    if (t.getCause() == null) { 
                        // We're at the bottom, the root cause.
                        if (t instanceof AccessDeniedException) {
                            Notification.show(message("authentication.accessDenied.notAuthorized"),
                                    Type.ERROR_MESSAGE);
                        } else {
                            // Logs the top-level throwable so the whole cause chain appears, then
                            // falls back to the default handling.
                            log.error("Unexpected exception", event.getThrowable());
                            super.error(event);
                        }

                    }
                }
            }
        });
    }

    private void showInitView(final EventBus eventBus, Class<? extends ShowablePresenter> presenterClass,
                              final Object parameter) {
        // The controller is registered before the event is fired, so it is subscribed when the
        // show event is sent.
        eventBus.register(navigationController);
        eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(presenterClass, parameter));
    }

    @Override
    public void close() {
        log.info("CLOSING!!!");

        super.close();
    }

    public static ContextHelp getContexHelp() {
        // Casts the current UI, so it works only when the current UI is this class.
        return ((UIViewImpl) getCurrent()).contextHelp;
    }
}
