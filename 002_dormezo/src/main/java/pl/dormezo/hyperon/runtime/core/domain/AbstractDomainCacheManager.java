/*
 * Caches domain trees in two concurrent maps: published trees by profile code, and user trees by a
 * session id built from user and profile. Both are loaded through the cache provider. A lookup
 * builds a missing tree, then asks the refresh controller whether the data changed and rebuilds if
 * so; each rebuild first synchronizes the controller's checker and then loads. A loader returning
 * null removes the entry, so the next lookup tries again.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.MpTreeDomain;

/**
 * Keeps the cached domain trees: the published tree of each profile, and each user's tree of a
 * profile (keyed by {@link SessionIdBuilder#getId}). A tree is built on first use and built again
 * when the refresh controller reports that its data changed.
 */
public abstract class AbstractDomainCacheManager {

    protected final MpDomainCacheProvider cacheProvider;

    protected final DomainCacheRefreshController refreshController;

    protected final Map<String, MpTreeDomain> headElementsByProfiles = new ConcurrentHashMap<>();

    protected final Map<String, MpTreeDomain> sessionElementsByProfiles = new ConcurrentHashMap<>();

    protected AbstractDomainCacheManager(MpDomainCacheProvider cacheProvider, DomainCacheRefreshController refreshController) {
        this.cacheProvider = cacheProvider;
        this.refreshController = refreshController;
    }

    /**
     * @return the published element at the path, or null
     */
    public HyperonDomainObject getByPath(String profileCode, String path) {
        boolean refreshed = false;
        // A missing tree is built here and the flag is passed on, so makeExtraHeadRefresh does not
        // ask the controller again right after the load.
        if (headElementsByProfiles.get(profileCode) == null) {
            refreshHeadsOfProfile(profileCode);
            refreshed = true;
        }
        makeExtraHeadRefresh(refreshed, profileCode);
        MpTreeDomain tree = headElementsByProfiles.get(profileCode);
        // The tree can still be absent here when the loader returned null.
        return tree == null ? null : tree.getObjectsByPath(path);
    }

    /**
     * @return the element at the path as the user sees it, or null
     */
    public HyperonDomainObject getSessionElementByPath(String profileCode, String user, String path) {
        return getSessionElementByPath(profileCode, user, path, null);
    }

    /**
     * @param configuration versions to use in place of the user's effective ones; may be null
     * @return the element at the path as the user sees it, or null
     */
    public HyperonDomainObject getSessionElementByPath(String profileCode, String user, String path,
                                                       EffectiveVersionConfiguration configuration) {
        // A given configuration bypasses the cache: the tree is loaded for this call only and
        // never stored, so other callers keep seeing the user's effective versions.
        if (configuration != null) {
            MpTreeDomain own = cacheProvider.loadSession(profileCode, user, configuration);
            return own == null ? null : own.getObjectsByPath(path);
        }
        String id = SessionIdBuilder.getId(user, profileCode);
        // The controller is asked only when a cached tree exists; a missing tree is rebuilt
        // without asking.
        if (sessionElementsByProfiles.get(id) == null || refreshController.wasSomethingChange(profileCode, user)) {
            // The configuration is always null on this path, so the stored tree reflects the
            // user's effective versions.
            refreshSessionsOfProfileAndUser(profileCode, user, configuration);
        }
        MpTreeDomain tree = sessionElementsByProfiles.get(id);
        return tree == null ? null : tree.getObjectsByPath(path);
    }

    /**
     * Builds the published tree of the profile anew.
     */
    public void refreshHeadsOfProfile(String profileCode) {
        // Called from getByPath on first use and on reported changes; it is public, so callers can
        // also force a rebuild.
        refreshController.synchronizeHeadStateChecker(profileCode);
        put(headElementsByProfiles, profileCode, cacheProvider.loadHead(profileCode));
    }

    /**
     * Builds the user's tree of the profile anew.
     */
    protected void refreshSessionsOfProfileAndUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        refreshController.synchronizeStateCheckers(profileCode, user);
        put(sessionElementsByProfiles, SessionIdBuilder.getId(user, profileCode),
                cacheProvider.loadSession(profileCode, user, configuration));
    }

    /**
     * Builds the published tree again when it was not just built and its data changed.
     *
     * @param refreshed whether the caller has just built it
     */
    protected void makeExtraHeadRefresh(boolean refreshed, String profileCode) {
        if (!refreshed && refreshController.wasSomethingChangeInHead(profileCode)) {
            refreshHeadsOfProfile(profileCode);
        }
    }

    /**
     * Removing on null keeps null values out of the map, which ConcurrentHashMap rejects, and
     * makes the next lookup load again.
     */
    private static void put(Map<String, MpTreeDomain> trees, String key, MpTreeDomain tree) {
        if (tree == null) {
            trees.remove(key);
        } else {
            trees.put(key, tree);
        }
    }
}
