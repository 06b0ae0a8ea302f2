/*
 * Keeps head trees per profile and session trees per user and profile in the inherited maps.
 * Session entries are keyed by SessionIdBuilder ids. Trees are loaded on first request and
 * refreshed when the refresh controller reports changes. A sorted, thread-safe set records the
 * profiles for which a session tree was loaded, and the change check is run over that set. Remove
 * and reload edit a session tree in place, then resynchronize the controller's session state
 * checkers.
 */
package pl.dormezo.mpp.cache.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.domain.AbstractDomainCacheManager;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCacheProvider;
import pl.dormezo.hyperon.runtime.core.domain.SessionIdBuilder;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.hyperon.runtime.model.MpTreeDomain;
import pl.dormezo.mpp.profiler.Profiler;
import pl.dormezo.mpp.profiler.ProfilerManager;

public class GUIMpDomainCacheManager extends AbstractDomainCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(GUIMpDomainCacheManager.class);
    /**
     * Only the session paths add to this set. The head collection path never records a profile.
     */
    private Set<String> profiles = new ConcurrentSkipListSet<>();


    public GUIMpDomainCacheManager(MpDomainCacheProvider cacheProvider, GUIMpDomainRefreshController refreshController) {
        super(cacheProvider, refreshController);
    }

    /**
     * Returns a snapshot copy in sorted order, so callers can iterate it while other threads
     * change the set.
     */
    public List<String> getProfiles() {
        LOGGER.trace("enter getProfiles()");
        return new ArrayList<>(this.profiles);
    }

    public List<String> getAllProfiles() {
        return this.getProfiles();
    }

    /**
     * Skips the work when the caller has already refreshed. Otherwise it reloads the profile's
     * heads only if the controller reports a change in head.
     */
    protected void makeExtraHeadRefresh(boolean refreshed, String profileCode) {
        if(refreshed)
            return;
        if (((GUIMpDomainRefreshController) refreshController).wasSomethingChangeInHead(profileCode)) {
            refreshHeadsOfProfile(profileCode);
        }
    }

    public HyperonDomainObject getSessionElementByPath(String profileCode, String user, String path,
                                                       EffectiveVersionConfiguration configuration) {
        LOGGER.trace("enter getSessionElementByPath(profile={},user={}, path={})", profileCode, user, path);
        // A version configuration bypasses the lazy-load and change-check logic below and uses the
        // base lookup.
        if (configuration != null) {
            return super.getSessionElementByPath(profileCode, user, path, configuration);
        }
        // First request for this user and profile: load on demand, then record the profile only if
        // a tree was actually produced.
        if (this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode)) == null) {
            try (Profiler.Monitor m = ProfilerManager.startProfile("domainCache", "refreshSessionsOfProfileAndUser-onDemand");) {
                this.refreshSessionsOfProfileAndUser(profileCode, user, configuration);
            }
            if (this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode)) == null)
                return null;
            this.profiles.add(profileCode);
            return this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode)).getObjectsByPath(path);
        } else {
            // The tree already exists, so it is reloaded only when the controller reports a change
            // for this user and profile.
            if (((GUIMpDomainRefreshController) refreshController).wasSomethingChange(profileCode, user)) {
                try (Profiler.Monitor m = ProfilerManager.startProfile("domainCache", "refreshSessionsOfProfileAndUser-afterChanges");) {
                    this.refreshSessionsOfProfileAndUser(profileCode, user, configuration);
                }
            }
            // If the refresh left no tree, the profile is dropped from the set unless another
            // session still holds it.
            if (this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode)) == null) {
                this.removeProfile(profileCode);
                return null;
            }
            return this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode)).getObjectsByPath(path);
        }
    }

    /**
     * The controller's state checkers for this user and profile are synchronized before the base
     * refresh runs.
     */
    @Override
    protected void refreshSessionsOfProfileAndUser(String profileCode, String user, EffectiveVersionConfiguration configuration) {
            ((GUIMpDomainRefreshController) refreshController).synchronizeStateCheckers(profileCode, user);
            super.refreshSessionsOfProfileAndUser(profileCode, user, configuration);
    }

    /**
     * Keeps the profile while any session key ending in "@" plus the code has a tree. For example,
     * removing "P1" is skipped when the key "u1@P1" maps to a tree.
     */
    private void removeProfile(String code) {
        for (Map.Entry<String, MpTreeDomain> entry : this.sessionElementsByProfiles.entrySet()) {
            if (entry.getKey().endsWith("@" + code) && entry.getValue() != null)
                return;
        }
        this.profiles.remove(code);
    }

    /**
     * Checks for changes only across profiles currently in the set.
     */
    public boolean wasSomethingChange() {
        return this.refreshController.wasSomethingChange(this.getProfiles());
    }


    /**
     * Loads the profile's heads once when missing. If still missing, it returns an empty list
     * rather than null.
     */
    public List<HyperonDomainObjectType> getHeadCollection(String profile, String parentTypeCode, String collectionCode) {
        MpTreeDomain treeDomain = this.headElementsByProfiles.get(profile);
        if (treeDomain == null) {
            refreshHeadsOfProfile(profile);
            treeDomain = this.headElementsByProfiles.get(profile);
            if (treeDomain == null) {
                return new ArrayList<>();
            }
        }
        return getCollections(parentTypeCode, collectionCode, treeDomain);
    }

    protected List<HyperonDomainObjectType> getCollections(String parentTypeCode, String collectionCode, MpTreeDomain treeDomain) {
        // isNoneBlank is false when either code is null or blank, so a missing code selects the
        // root types. With both codes set, the result is one element, which may be null.
        if (!StringUtils.isNoneBlank(parentTypeCode, collectionCode)) {
            return treeDomain.getRootType();
        } else {
            List<HyperonDomainObjectType> one = new ArrayList<>();
            one.add(treeDomain.getType(parentTypeCode, collectionCode));
            return one;
        }
    }

    /**
     * Same lazy pattern as getHeadCollection, but it refreshes this user's session tree without a
     * version configuration.
     */
    public List<HyperonDomainObjectType> getSessionCollection(String profile, String user, String parentTypeCode, String collectionCode) {
        MpTreeDomain treeDomain = this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profile));
        if (treeDomain == null) {
            refreshSessionsOfProfileAndUser(profile, user, null);
            treeDomain = this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profile));
            if (treeDomain == null) {
                return new ArrayList<>();
            }
            // The profile is recorded only after the on-demand load produced a tree.
            this.profiles.add(profile);
        }
        return getCollections(parentTypeCode, collectionCode, treeDomain);
    }

    /**
     * A missing session tree counts as valid, so only a loaded tree can report itself invalid.
     */
    public boolean isValid(String profileCode, String username) {
        MpTreeDomain element = this.sessionElementsByProfiles.get(SessionIdBuilder.getId(username, profileCode));
        return element == null || element.isValid();
    }

    /**
     * Does nothing if the user has no session tree for the profile.
     */
    public void remove(String profileCode, String user, String parentPath, String childElementPath) {
        MpTreeDomain tree = this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode));
        if (tree == null)
            return;
        // Root children are replaced in the tree itself with null instead of being removed from a
        // parent element.
        if (tree.isRootPath(parentPath)) {
            tree.reloadRootElement(childElementPath, null);
            ((GUIMpDomainRefreshController) refreshController).synchronizeSessionStateCheckers(profileCode, user);
            return;
        }
        // The child is looked up in the same session tree by its own path and detached from the
        // parent only if it exists.
        HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) tree.getObjectsByPath(parentPath);
        HyperonDomainObject child = this.sessionElementsByProfiles
                .get(SessionIdBuilder.getId(user, profileCode)).getObjectsByPath(childElementPath);
        if (child != null) {
            element.removeChild((HyperonDomainObjectImpl) child);
        }
        ((GUIMpDomainRefreshController) refreshController).synchronizeSessionStateCheckers(profileCode, user);
    }

    /**
     * Replaces one child of a session tree with a freshly loaded element. The replacement keeps
     * the old element's non-ref children.
     */
    public void reload(String profileCode, String user, String parentPath, String childPath, int childElementId, String previousCode) {
        if(LOGGER.isTraceEnabled())
            LOGGER.trace("reload {},{},{},{},{},{}", profileCode, user, parentPath, childPath, childElementId, previousCode);
        MpTreeDomain tree = this.sessionElementsByProfiles.get(SessionIdBuilder.getId(user, profileCode));
        if (tree == null) {
            // With no tree and an empty parent path, the child path is requested only for its
            // loading side effect, and the result is dropped.
            if (StringUtils.isEmpty(parentPath)) {
                this.getSessionElementByPath(profileCode, user, childPath);
            }
            return;
        }
        // If the parent is not in the tree, the reload is skipped and the checkers are not
        // resynchronized.
        HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) tree.getObjectsByPath(parentPath);
        if (element == null) {
            return;
        }
        // A renamed child is found under its old code. For example, childPath "/a[X]/b[NEW]/" with
        // previousCode "OLD" gives "/a[X]/b[OLD]/".
        String previousElementPath = previousCode == null ? childPath :
                StringUtils.substringBeforeLast(childPath, "[") + "[" + previousCode + "]/";
        // The old child is detached first. If the new element fails to load, the method returns
        // early and the parent is left without that child.
        HyperonDomainObjectImpl child = (HyperonDomainObjectImpl) tree.getObjectsByPath(previousElementPath);
        if (child != null) {
            element.removeChild(child);
        }

        // The element type is resolved from the element id before the provider builds the new
        // element.
        HyperonDomainObjectType type = this.cacheProvider.getTypeForElement(profileCode, childElementId);
        HyperonDomainObjectImpl childNew = (HyperonDomainObjectImpl) this.cacheProvider.reloadElement(childPath, childElementId, type, tree, profileCode, user);

        if (childNew == null) {
            return;
        }

        // The old element's non-ref children are carried over to the new element, so a subtree
        // already in the tree is not lost by the reload.
        if (child != null && !child.getChildren().isEmpty()) {
            childNew.addChildren(child.getNotRefChildren());
        }
        // Root-level children are placed through the tree. Deeper children are placed through
        // their parent element.
        if (tree.isRootPath(parentPath)) {
            tree.reloadRootElement(childPath, childNew);
        } else {
            element.reload(childNew);
        }

        ((GUIMpDomainRefreshController) refreshController).synchronizeSessionStateCheckers(profileCode, user);
    }

}
