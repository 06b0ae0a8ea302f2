package pl.dormezo.hyperon.runtime.core.domain;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.core.SessionProvider;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;

/**
 * Domain elements by profile and path, as the current user sees them: with a logged-in user (see
 * the session provider) the user's view, with the user's work session and region versions;
 * otherwise the published domain.
 */
public class MpDomainCache {

    private static final String ROOT_PATH = "/";

    protected AbstractDomainCacheManager domainCacheManager;

    protected SessionProvider sessionProvider;

    /**
     * @param objectPath e.g. "/risks[R1]/covers[C1]"; blank for the root element
     * @return the element, or null when there is none at the path
     */
    public HyperonDomainObject getDomain(String profileCode, String objectPath) {
        String profile = normalizeCode(profileCode);
        String path = normalizePath(objectPath);
        String user = sessionProvider == null ? null : sessionProvider.getUsername();
        if (StringUtils.isNotBlank(user)) {
            return domainCacheManager.getSessionElementByPath(profile, user, path);
        }
        return domainCacheManager.getByPath(profile, path);
    }

    public void setDomainCacheManager(AbstractDomainCacheManager domainCacheManager) {
        this.domainCacheManager = domainCacheManager;
    }

    public void setSessionProvider(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * @return the profile code without surrounding blanks
     */
    protected String normalizeCode(String code) {
        return StringUtils.trimToEmpty(code);
    }

    /**
     * @return the path without surrounding blanks, starting with "/"; "/" for a blank path
     */
    protected String normalizePath(String path) {
        String p = StringUtils.trimToEmpty(path);
        return p.startsWith(ROOT_PATH) ? p : ROOT_PATH + p;
    }
}
