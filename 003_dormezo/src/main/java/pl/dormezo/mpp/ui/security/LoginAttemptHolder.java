/*
 * Per-login failed-attempt throttle. The map counts attempts per login name. When a login's count
 * reaches the limit, the count restarts and a cooldown end time is stored. reachedAttemptsLimit
 * reports true until that time passes. The effective limit and cooldown are capped at 5 attempts
 * and 30 seconds.
 */
package pl.dormezo.mpp.ui.security;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.hyperon.runtime.utils.Clock;
import pl.dormezo.hyperon.runtime.utils.SystemClock;

class LoginAttemptHolder {

    static final int MAX_ATTEMPTS_LIMIT = 5;
    static final int MAX_COOL_DOWN_IN_SECONDS = 30;

    private final int maxAttempts;
    private final int failureCoolDown;

    private Map<String, LoginAttempts > loginToAttemptsMapping;
    private Clock expirationCheckClock;

    LoginAttemptHolder(int maxAttempts, int failureCooldownInSeconds){
        this(new SystemClock(), maxAttempts, failureCooldownInSeconds);
    }

    /**
     * The injected Clock is used only when checking expiry; the end time itself is computed from
     * Calendar.getInstance().
     */
    LoginAttemptHolder(Clock expirationCheckClock, int maxAttempts, int failureCooldownInSeconds) {
        this.expirationCheckClock = expirationCheckClock;
        this.maxAttempts = Math.min(maxAttempts, MAX_ATTEMPTS_LIMIT);
        this.failureCoolDown = Math.min(failureCooldownInSeconds, MAX_COOL_DOWN_IN_SECONDS);
        this.loginToAttemptsMapping = new HashMap<>();
    }

    /**
     * A login with no entry, or whose cooldown has ended, is allowed.
     */
    boolean reachedAttemptsLimit(String login){
        if(loginToAttemptsMapping.containsKey(login)){
            return checkExpirationDate(login);
        }
        return false;
    }

    private boolean checkExpirationDate(String login) {
        LoginAttempts loginAttempts = loginToAttemptsMapping.get(login);
        return loginAttempts.expireOn != null && loginAttempts.expireOn.after(getCurrentDate());
    }

    private Date getCurrentDate() {
        return new Date(expirationCheckClock.getTime());
    }

    /**
     * Creates the entry on a login's first attempt.
     */
    void incrementAttempt(String login) {
        if(!loginToAttemptsMapping.containsKey(login)){
            loginToAttemptsMapping.put(login, new LoginAttempts());
        }
        loginToAttemptsMapping.get(login).increment();
    }

    int getMaxAttempts() {
        return maxAttempts;
    }

    int getFailureCoolDown() {
        return failureCoolDown;
    }

    /**
     * Removes all state for the login, so its next attempt starts counting from zero.
     */
    public void reset(String login) {
        loginToAttemptsMapping.remove(login);
    }

    private class LoginAttempts {
        private int loginCounter;
        private Date expireOn;

        void increment() {
            loginCounter++;
            // With a limit of 3, the first two attempts leave expireOn null. The third sets it to
            // now plus the cooldown and resets the count to 0.
            if (loginCounter == maxAttempts) {
                setExpireDate();
                resetCounter();
            }else{
                // Any attempt that does not hit the limit clears a previous cooldown end, so after
                // expiry counting starts afresh.
                expireOn = null;
            }
        }

        private void resetCounter() {
            loginCounter = 0;
        }

        private void setExpireDate() {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, failureCoolDown);
            this.expireOn = cal.getTime();
        }
    }
}
