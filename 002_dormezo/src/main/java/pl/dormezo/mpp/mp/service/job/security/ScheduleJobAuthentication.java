/*
 * Builds a fixed anonymous-style Spring Security token for scheduled work. Every instance carries
 * the same key, the principal name schedule-job and the single authority ROLE_SCHEDULE_JOB.
 */
package pl.dormezo.mpp.mp.service.job.security;

import java.util.Collections;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication of the background jobs (MppJobService): it names the job as the acting user (so
 * that what the jobs record, e.g. a rejected session, carries that name) and holds no user's
 * rights.
 */
public class ScheduleJobAuthentication extends AnonymousAuthenticationToken {

    private static final long serialVersionUID = 1L;

    public static final String USER_NAME = "schedule-job";

    /**
     * The class's own name serves as the token key, so every instance shares one key value.
     */
    private static final String KEY = ScheduleJobAuthentication.class.getName();

    public ScheduleJobAuthentication() {
        // The Spring constructor rejects a null or empty key, principal or authority list, so all
        // three are supplied here as constants.
        super(KEY, USER_NAME, Collections.singletonList(new SimpleGrantedAuthority("ROLE_SCHEDULE_JOB")));
    }
}
