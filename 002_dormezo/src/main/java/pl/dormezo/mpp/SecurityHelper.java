/*
 * Static helpers that read, set and clear the Spring Security context through the holder's current
 * strategy.
 */
package pl.dormezo.mpp;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityHelper {

    private SecurityHelper() {
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    public static void setSecurityContext(SecurityContext sc) {
        SecurityContextHolder.getContextHolderStrategy().setContext(sc);
    }

    public static void resetSecurityContext() {
        SecurityContextHolder.getContextHolderStrategy().clearContext();
    }

    public static SecurityContext getSecurityContext() {
        SecurityContext sc = null;
        // Returns null when no holder strategy is set, instead of calling through a null strategy.
        if (SecurityContextHolder.getContextHolderStrategy() != null) {
            sc = SecurityContextHolder.getContextHolderStrategy().getContext();
        }
        return sc;
    }
}
