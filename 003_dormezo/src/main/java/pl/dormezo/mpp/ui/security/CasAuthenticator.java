/*
 * Spring component that ties the Vaadin UI to CAS single sign-on. A request carrying a ticket
 * parameter is validated with the CAS 2.0 validator against the current page URL without that
 * parameter. The principal is then handed to AccessGateway for role checking. Unauthenticated
 * requests are redirected to the CAS login page with the current page as the service. Users
 * refused access see AccessDeniedView, which links to the CAS logout URL.
 */
package pl.dormezo.mpp.ui.security;

import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import java.io.IOException;
import java.net.URI;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.security.AuthResult;

@Component
public class CasAuthenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CasAuthenticator.class);

    @Autowired
    private AccessGateway accessGateway;
    @Value("${server.cas}")
    private String casTicketValidatorUrl;
    @Value("${server.cas.logout}")
    private String casLogoutUrl;
    @Value("${server.cas.login}")
    private String casLoginUrl;
    @Value("${mpp.url}")
    private String mppHomeUrl;

    /**
     * Returns true only when the user ends up authenticated. On false, the method has already set
     * either a redirect or the access-denied content on the current UI.
     */
    public boolean authenticate(VaadinRequest request) {
        try {
            if (isTicketToValidate(request)) {
                Assertion assertion = validateTicket(request);
                // A null assertion means the ticket failed validation. The code then falls through
                // to the existing-session check below.
                if (assertion != null) {
                    AuthResult authResult = accessGateway.authenticateOmittingPassword(assertion.getPrincipal().getName());
                    if (authResult.isSuccess()) {
                        return true;
                    }
                    // Authenticated by CAS but refused by AccessGateway, for example for lacking
                    // MPP_ACCESS.
                    UI.getCurrent().setContent(new AccessDeniedView(casLogoutUrl));
                    return false;
                }
            }
            if (isAuthenticated()) {
                return true;
            }
            // No ticket and no usable authentication, so the browser is sent to CAS to log in.
            redirectToLoginPage(request);
            return false;
        } catch (UsernameNotFoundException e) {
            LOGGER.error("User not found: " + e.getMessage(), e);
            UI.getCurrent().setContent(new AccessDeniedView(casLogoutUrl));
            return false;
        } catch (Exception e) {
            // Any other failure is rethrown unchecked for the caller to handle.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when it has set a redirect to the home URL because the request carried a
     * ticket.
     */
    public boolean redirectToHomePageIfCasTicketInParameters(VaadinRequest request) {
        if (isTicketToValidate(request)) {
            LOGGER.debug("redirecting to mpp home page: {}", mppHomeUrl);
            getPage().setLocation(mppHomeUrl);
            return true;
        }
        return false;
    }

    public boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Spring Security's anonymous token counts as not authenticated.
        return authentication != null && !(authentication instanceof AnonymousAuthenticationToken);
    }

    private void redirectToLoginPage(VaadinRequest request) throws IOException {
        //redirect to cas-login page
        String pageURL = getPagePublicURL();
        // The service URL is the current page without its ticket parameter. CAS sends the browser
        // back there with a new ticket.
        String redirectURL = casLoginUrl + "?service=" + pageURL;
        UI.getCurrent().getPage().setLocation(redirectURL);
    }

    public boolean isTicketToValidate(VaadinRequest request) {
        String ticketValue = getTicket(request);
        if (ticketValue != null) {
            return true;
        }
        return false;
    }

    private String getTicket(VaadinRequest request) {
        return request.getParameter("ticket");
    }

    /**
     * The service URL passed to CAS must match the one used at login, so the ticket is removed
     * from the current URL the same way as in redirectToLoginPage.
     */
    public Assertion validateTicket(VaadinRequest request) {
        String ticket = getTicket(request);
        if (ticket == null) {
            return null;
        }
        String ticketValue = ticket.toString();
        String pageURL = getPagePublicURL();
        //verify ticket on CAS
        try {
            Cas20ServiceTicketValidator ticketValidator = new Cas20ServiceTicketValidator(casTicketValidatorUrl);
            return ticketValidator.validate(ticketValue, pageURL);

        } catch (TicketValidationException e) {
            LOGGER.error("" + e.getMessage(), e);
            // On a rejected ticket, the whole Vaadin session is closed and null is returned
            // instead of throwing.
            UI.getCurrent().getSession().close();
            return null;
        }
    }

    private String getPagePublicURL() {
        URI location = getPage().getLocation();
        String pageURL = location.toString();
        pageURL = removeParamFromURL(pageURL, "ticket");
        return pageURL;
    }

    private String removeParamFromURL(String url, String paramName) {
        // Removes the first occurrence of the parameter, with or without a value, keeping the
        // separator before it. The next two steps tidy the separators, for example
        // "/p?ticket=T&b=2" becomes "/p?b=2" and "/p?ticket=T" becomes "/p".
        url = url.replaceFirst("([?&]{1})(" + paramName + "=[^&]*|" + paramName + ")(&?)", "$1$3");
        url = url.replaceFirst("\\?&", "?");
        url = url.replaceFirst("\\?$|&$", "");
        return url;
    }

    private Page getPage() {
        return UI.getCurrent().getPage();
    }
}
