/*
 * Reads who is working from the security context of the current thread: the name of the
 * authentication, and the chosen profile preference when the principal is the application's own
 * user details type. All lookups go through SecurityHelper. A missing context or authentication
 * gives null, not an exception. The operating-system user name is read separately, from the system
 * properties.
 */
package pl.dormezo.mpp;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.domain.UserPreference;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;

/**
 * Who is working: the login of the authenticated user and the profile that user works in, read from
 * the Spring Security context of the current thread.
 */
public final class LoginHelper {

    private LoginHelper() {
        // Throwing here also stops an instance being created through reflection.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Login of the authenticated user (for a background job, the name of its authentication); null
     * when the thread has no authentication.
     */
    public static String getCurrentUserName() {
        Authentication auth = getAuthentication();
        return auth != null ? auth.getName() : null;
    }

    /**
     * Code of the profile the current user works in (the DOMAIN_PROFILE preference); null when
     * there is no logged user or the user has not chosen a profile.
     */
    public static String getCurrentProfileCode() {
        Authentication auth = getAuthentication();
        // Only MppUserDetails carries preferences, so any other principal type gives null.
        if (auth == null || !(auth.getPrincipal() instanceof MppUserDetails)) {
            return null;
        }
        SystemUserPreference preference = ((MppUserDetails) auth.getPrincipal()).getPreference(UserPreference.DOMAIN_PROFILE);
        return preference != null ? preference.getValue() : null;
    }

    /**
     * Name of the operating-system user running the application, used as the login for automatic
     * sign-in.
     */
    public static String getSystemUsername() {
        return System.getProperty("user.name");
    }

    private static Authentication getAuthentication() {
        SecurityContext context = SecurityHelper.getSecurityContext();
        return context != null ? context.getAuthentication() : null;
    }
}
