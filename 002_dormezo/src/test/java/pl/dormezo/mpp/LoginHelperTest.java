/*
 * Checks where LoginHelper takes the current user name and profile code from the authentication in
 * SecurityContextHolder. A principal built from MppUserDetails gives both, another principal gives
 * only its name, and no authentication gives neither.
 */
package pl.dormezo.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;

public class LoginHelperTest {

    @After
    public void clearContext() {
        // The holder keeps the authentication per thread across tests, so each test starts without
        // one.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void userAndProfileComeFromTheAuthenticatedPrincipal() {
        SystemUser user = new SystemUser();
        user.setLogin("jkowalski");
        UserCacheEntry cacheEntry = new UserCacheEntry();
        // The profile code is read from the DOMAIN_PROFILE preference of the user cache entry.
        cacheEntry.addPreference("DOMAIN_PROFILE", "LIFE");
        SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(new MppUserDetails(user, cacheEntry)));

        assertEquals("jkowalski", LoginHelper.getCurrentUserName());
        assertEquals("LIFE", LoginHelper.getCurrentProfileCode());
    }

    @Test
    public void otherPrincipalsHaveANameButNoProfile() {
        // A plain token with a string principal yields that string as the name but no profile.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("job", null));
        assertEquals("job", LoginHelper.getCurrentUserName());
        assertNull(LoginHelper.getCurrentProfileCode());
    }

    @Test
    public void withoutAuthenticationThereIsNoUserAndNoProfile() {
        assertNull(LoginHelper.getCurrentUserName());
        assertNull(LoginHelper.getCurrentProfileCode());
    }
}
