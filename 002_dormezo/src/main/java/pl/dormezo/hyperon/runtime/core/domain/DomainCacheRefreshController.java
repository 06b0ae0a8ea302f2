package pl.dormezo.hyperon.runtime.core.domain;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells a domain cache manager whether its cached trees are out of date. It remembers the state
 * of the data each tree was built from (see {@link DomainCacheJdbcDao#getHeadState} and
 * {@link DomainCacheJdbcDao#getSessionState}) and compares it with the current one.
 */
public class DomainCacheRefreshController {

    protected final DomainCacheJdbcDao dao;

    private final Map<String, String> headStates = new ConcurrentHashMap<>();

    private final Map<String, String> sessionStates = new ConcurrentHashMap<>();

    public DomainCacheRefreshController(DomainCacheJdbcDao dao) {
        this.dao = dao;
    }

    /**
     * @return whether the published domain of any of the profiles changed since its state was
     *         last taken
     */
    public boolean wasSomethingChange(List<String> profileCodes) {
        for (String profileCode : profileCodes) {
            if (wasSomethingChangeInHead(profileCode)) {
                return true;
            }
        }
        return false;
    }

    public boolean wasSomethingChangeInHead(String profileCode) {
        return !Objects.equals(headStates.get(profileCode), dao.getHeadState(profileCode));
    }

    /**
     * @return whether what the user sees of the profile changed since its state was last taken
     */
    public boolean wasSomethingChange(String profileCode, String user) {
        return !Objects.equals(sessionStates.get(SessionIdBuilder.getId(user, profileCode)),
                dao.getSessionState(profileCode, user));
    }

    /**
     * Takes the current state of the profile's published domain.
     */
    public void synchronizeHeadStateChecker(String profileCode) {
        headStates.put(profileCode, dao.getHeadState(profileCode));
    }

    /**
     * Takes the current state of what the user sees of the profile.
     */
    public void synchronizeSessionStateCheckers(String profileCode, String user) {
        sessionStates.put(SessionIdBuilder.getId(user, profileCode), dao.getSessionState(profileCode, user));
    }

    /**
     * Takes the current state of what the user sees of the profile, as the user's tree is built
     * anew. The published tree's state stays as it was built, so that tree is still built again
     * when the published domain changed.
     */
    public void synchronizeStateCheckers(String profileCode, String user) {
        synchronizeSessionStateCheckers(profileCode, user);
    }
}
