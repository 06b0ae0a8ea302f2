/*
 * Runs AccessGateway against a fake authenticator, a user lookup and an event recorder, all
 * defined below, so no Spring context or database is involved. The authenticator accepts only
 * PASSWORD, and user() grants MPP_ACCESS to admin alone. Every outcome the gateway reports is
 * collected in events, so the order of login results can be checked at the end. signOut() clears
 * the sign-in that the last successful attempt leaves behind.
 */
package pl.dormezo.mpp.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.AuthResult;
import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.utils.Messages;

/**
 * Sign-in with the login form: the password must match and the user must hold MPP_ACCESS; after
 * the attempt limit the login is locked for the cooldown, whatever the password.
 */
public class AccessGatewayTest {

    private static final String PASSWORD = "secret";

    /**
     * Filled by the LoginEventService from loginEvents(), in the order the gateway reports
     * outcomes. JUnit builds a new test instance per method, so the list starts empty for each
     * test.
     */
    private final List<LoginEvent.Type> events = new ArrayList<>();

    @After
    public void signOut() {
        // The successful sign-in is later read back through UserRoleChecker.currentUser(), so it
        // lives in the thread's security context; clearing it keeps it from reaching later tests
        // on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void signInNeedsMppAccessAndIsRefusedDuringTheCooldownAfterTheAttemptLimit() throws Exception {
        // The assertions below read the last two arguments as the attempt limit (2) and the
        // cooldown in seconds (1): the cooldown message is formatted with {2, 1}, and a sleep of
        // 1100 ms ends the lock.
        AccessGateway gateway = new AccessGateway(this::authenticate, this::user, loginEvents(), 2, 1);

        // The password here is right, so the refusal comes only from the missing MPP_ACCESS right
        // (viewer holds PAR_R). The events list shows it as UNAUTHORIZED_ACCESS, not as bad
        // credentials.
        AuthResult withoutAccess = gateway.authenticate("viewer", PASSWORD);
        assertFalse(withoutAccess.isSuccess());
        assertEquals(Messages.message("authorization.unauthorized"), withoutAccess.getDetails());

        assertFalse(gateway.authenticate("admin", "wrong").isSuccess());
        assertFalse(gateway.authenticate("admin", "wrong again").isSuccess());
        // After two failed attempts the correct password is still refused. The final events list
        // shows that this locked attempt records no event.
        AuthResult locked = gateway.authenticate("admin", PASSWORD);
        assertFalse(locked.isSuccess());
        assertEquals(Messages.message("authorization.login.attempt.cooldown", new Object[]{2, 1}), locked.getDetails());

        // 1100 ms is just over the one-second cooldown, a 100 ms margin.
        Thread.sleep(1100);
        assertTrue(gateway.authenticate("admin", PASSWORD).isSuccess());
        assertEquals("admin", UserRoleChecker.currentUser().getUsername());
        // There are four events for five calls because the attempt refused during the cooldown
        // added none.
        assertEquals(Arrays.asList(LoginEvent.Type.UNAUTHORIZED_ACCESS, LoginEvent.Type.BAD_CREDENTIALS,
                LoginEvent.Type.BAD_CREDENTIALS, LoginEvent.Type.SUCCESS), events);
    }

    /**
     * Stands in for the authentication manager. A wrong password throws BadCredentialsException,
     * and the gateway must turn that into a failed AuthResult rather than let it through, since
     * the test expects isSuccess() to be false.
     */
    private Authentication authenticate(Authentication token) {
        if (!PASSWORD.equals(token.getCredentials())) {
            throw new BadCredentialsException("bad credentials");
        }
        return new SimpleAuthentication(user(token.getName()));
    }

    /**
     * admin holds MPP_ACCESS, any other user only PAR_R.
     */
    private UserDetails user(String login) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        UserCacheEntry rights = new UserCacheEntry();
        rights.addRight("admin".equals(login) ? SystemRights.MPP_ACCESS.name() : SystemRights.PAR_R.name());
        return new MppUserDetails(user, rights);
    }

    /**
     * Only the outcome type is kept. getLoginEvents always gives an empty list, so the gateway
     * sees no stored history here.
     */
    private LoginEventService loginEvents() {
        return new LoginEventService() {
            @Override
            public void saveLoginEvent(SystemUser user, LoginEvent.Type result) {
                events.add(result);
            }

            @Override
            public List<LoginEvent> getLoginEvents(Integer blockedId) {
                return new ArrayList<>();
            }
        };
    }
}
