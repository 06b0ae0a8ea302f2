/*
 * Spring service that logs users into the application, either by login and password or by a name
 * already authenticated elsewhere. Either way, it puts the result into the SecurityContextHolder
 * and then requires the MPP_ACCESS right. It records success and failure events through
 * LoginEventService. Password logins are throttled per login name by a LoginAttemptHolder that
 * this service creates and owns.
 */
package pl.dormezo.mpp.ui.security;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.AuthResult;
import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SimpleAuthentication;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.utils.Messages;

@Service
public class AccessGateway {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessGateway.class);

    private AuthenticationManager authenticationManager;
    private UserDetailsService userService;
    private LoginEventService loginService;
    private LoginAttemptHolder loginAttemptHolder;

    /**
     * The attempt limit and cooldown come from properties, defaulting to 3 and 20 seconds.
     * LoginAttemptHolder caps them at 5 and 30, so a configured limit of 10 acts as 5.
     */
    @Autowired
    public AccessGateway(AuthenticationManager authenticationManager, UserDetailsService userService,
                         LoginEventService loginService,
                         @Value("${mpp.login.attempts.limit:3}") int maxLoginAttempts,
                         @Value("${mpp.login.attempts.cooldown:20}")int coolDown) {
        this.authenticationManager = authenticationManager;
        this.userService = userService;
        this.loginService = loginService;
        this.loginAttemptHolder = new LoginAttemptHolder(maxLoginAttempts, coolDown);
    }

    public AuthResult authenticate(String login, String password) {
        LOGGER.debug("Authenticate and role check for {}", login);

        // Blank input is rejected before any throttling, so it never counts as an attempt.
        if (StringUtils.isBlank(login) || StringUtils.isBlank(password)) {
            return new AuthResult(false, Messages.message("authorization.loginAndPasswordShouldBeFilled"));
        }
        // While a login's cooldown is running, the request is refused without reaching the
        // authentication manager. The message shows the effective limit and cooldown.
        if (loginAttemptHolder.reachedAttemptsLimit(login)){
            return new AuthResult(false, Messages.message("authorization.login.attempt.cooldown",
                    new Object[]{loginAttemptHolder.getMaxAttempts(), loginAttemptHolder.getFailureCoolDown()}));
        }
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(login, password);
        LOGGER.trace("Attempt to authenticate with token {} ", token);
        try {
            // Counted before authenticating, so attempts that throw still count. Only a login that
            // also passes the access check resets the counter.
            loginAttemptHolder.incrementAttempt(login);
            Authentication authentication = authenticationManager.authenticate(token);
            // The context is cleared before the new authentication is stored, so no earlier
            // principal stays in it.
            SecurityContextHolder.clearContext();
            SecurityContextHolder.getContext().setAuthentication(authentication);
            // Correct credentials without MPP_ACCESS still return failure and leave the attempt
            // counted, while the authentication stays in the context.
            if (checkMppAccess()) {
                loginAttemptHolder.reset(login);
                getCurrentUser().ifPresent(user -> saveSuccessLoginEvent(user.getUser()));
                return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
            }
            getCurrentUser().ifPresent(user -> saveFailureLoginEvent(user.getUser(), LoginEvent.Type.UNAUTHORIZED_ACCESS));
            return new AuthResult(false, Messages.message("authorization.unauthorized"));
        } catch (AuthenticationException e) {
            // The login name is looked up again so the event can be attached to the stored user.
            saveFailureLoginEvent(login, e);
            String msg = String.format("Authentication  fail reason :  %s ", e.getMessage());
            // Known failure types are logged at info without a stack trace. Anything else is
            // logged at warn with the exception.
            if (isWellKnown(e)) {
                LOGGER.info(msg);
            } else {
                LOGGER.warn(msg, e);
            }
            return new AuthResult(false, Messages.message("authorization.incorrectPassword"));
        }
    }

    private Optional<MppUserDetails> getCurrentUser() {
        return Optional.ofNullable(UserRoleChecker.currentUser());
    }

    /**
     * Compares the exception's runtime class against BadCredentialsException and DisabledException
     * with isAssignableFrom.
     */
    private boolean isWellKnown(AuthenticationException e) {
        Class clazz = e.getClass();
        if (clazz.isAssignableFrom(BadCredentialsException.class)) {
            return true;
        }
        return clazz.isAssignableFrom(DisabledException.class);
    }

    /**
     * Only when user is externally authenticated
     */
    public AuthResult authenticateOmittingPassword(String username) {
        // Skips the password check and the attempt throttling entirely. It loads the user by name
        // and installs a SimpleAuthentication built from those details.
        LOGGER.debug("Only role checking for {}", username);
        try {
            UserDetails userDetails = userService.loadUserByUsername(username);
            SecurityContextHolder.clearContext();
            SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(userDetails));
            if (checkMppAccess()) {
                getCurrentUser().ifPresent(user -> saveSuccessLoginEvent(user.getUser()));
                return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
            }
            getCurrentUser().ifPresent(user -> saveFailureLoginEvent(user.getUser(), LoginEvent.Type.UNAUTHORIZED_ACCESS));
            return new AuthResult(false, Messages.message("authorization.unauthorized"));
        } catch (Exception e) {
            saveFailureLoginEvent(username, e);
            LOGGER.warn("authentication fail: " + e.getMessage(), e);
            return new AuthResult(false, Messages.message("authorization.unauthorized"));
        }
    }

    /**
     * Reads the right from whatever authentication is currently in the SecurityContextHolder, so
     * it is meaningful only after one has been set.
     */
    public boolean checkMppAccess() {
        return UserRoleChecker.hasRight(SystemRights.MPP_ACCESS.name());
    }

    private void saveSuccessLoginEvent(SystemUser user) {
        loginService.saveLoginEvent(user, LoginEvent.Type.SUCCESS);
    }

    private void saveFailureLoginEvent(SystemUser user, LoginEvent.Type failType) {
        loginService.saveLoginEvent(user, failType);
    }

    /**
     * Only AccountStatusException (which includes disabled accounts) and BadCredentialsException
     * produce an event; other exceptions are not recorded. An unknown user name is only logged.
     */
    private void saveFailureLoginEvent(String username, Exception e) {
        try {
            MppUserDetails mppUser = (MppUserDetails) userService.loadUserByUsername(username);
            if (e instanceof AccountStatusException) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.ACCOUNT_INACTIVE);
            } else if (e instanceof BadCredentialsException) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.BAD_CREDENTIALS);
            }
        }catch (UsernameNotFoundException ex){
            LOGGER.error("", ex);
        }
    }

}
