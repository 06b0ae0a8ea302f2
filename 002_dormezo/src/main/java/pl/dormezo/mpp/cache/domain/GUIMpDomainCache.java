/*
 * Profiles domain cache lookups and serves domain types from either the shared head tree or a
 * per-user session tree. The session tree is used whenever the session provider reports a
 * non-blank username. Otherwise the head tree is used. Reload and remove always pass the current
 * username, so they act on that user's session tree.
 */
package pl.dormezo.mpp.cache.domain;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.domain.MpDomainCache;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.mpp.profiler.Profiler;
import pl.dormezo.mpp.profiler.ProfilerManager;

public class GUIMpDomainCache extends MpDomainCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(GUIMpDomainCache.class);


    @Override
    public HyperonDomainObject getDomain(String profileCode, String objectPath) {
        // The profiler monitor is closed by try-with-resources, so the timing ends even when the
        // base lookup throws.
        try (Profiler.Monitor m = ProfilerManager.startProfile("domainCache", "getDomain");) {
            return super.getDomain(profileCode, objectPath);
        }
    }
    /**
     * Reads the head tree directly through the manager's getByPath after normalizing both keys,
     * without going through the base getDomain.
     */
    public HyperonDomainObject getHeadDomain(String profileCode, String objectPath) {
        try (Profiler.Monitor m = ProfilerManager.startProfile("domainCache", "getHeadDomain");) {
            LOGGER.trace("enter getHeadDomain({}, {})", profileCode, objectPath);
            profileCode = normalizeCode(profileCode);
            objectPath = normalizePath(objectPath);
            return (HyperonDomainObject) domainCacheManager.getByPath(profileCode, objectPath);
        }
    }

    /**
     * Both codes are passed as null, so getCollections on the manager returns the tree's root
     * types.
     */
    public List<HyperonDomainObjectType> getRootCollection(String profileCode) {
        profileCode = normalizeCode(profileCode);
        return getHeadOrSessionRootCollection(profileCode, null, null);
    }

    /**
     * Returns the single type for the parent/collection pair when both codes are non-blank. If
     * either code is blank, it returns the first root type instead.
     */
    public HyperonDomainObjectType getCollection(String profileCode, String collectionCode, String parentTypeCode) {
        profileCode = normalizeCode(profileCode);
        List<HyperonDomainObjectType> result = getHeadOrSessionRootCollection(profileCode, collectionCode, parentTypeCode);
        // An empty list occurs when no tree could be loaded for the profile. A single-element list
        // may still hold a null type.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Without a user there is no session tree to check, so the cache counts as valid.
     */
    public boolean isValid(String profileCode) {
        if (this.sessionProvider != null && !StringUtils.isBlank(this.sessionProvider.getUsername()))
            return ((GUIMpDomainCacheManager)domainCacheManager)
                .isValid(profileCode, this.sessionProvider.getUsername());
        return true;
    }

    /**
     * Needs a session provider to be set, because the username is read without a null check.
     */
    public void reload(String profileCode, String parentPath, String childPath, int childElementId, String previousCode) {
        ((GUIMpDomainCacheManager) domainCacheManager).reload(profileCode,
                this.sessionProvider.getUsername(), parentPath, childPath, childElementId, previousCode);
    }

    public void remove(String profileCode, String parentPath, String childElementPath) {
        ((GUIMpDomainCacheManager) domainCacheManager).remove(profileCode,
                this.sessionProvider.getUsername(), parentPath, childElementPath);
    }

    /**
     * Uses the same user test as isValid. For example, a blank username goes to getHeadCollection,
     * and "u1" goes to getSessionCollection for "u1".
     */
    private List<HyperonDomainObjectType> getHeadOrSessionRootCollection(String profileCode, String collectionCode, String parentTypeCode) {
        if (this.sessionProvider != null && !StringUtils.isBlank(this.sessionProvider.getUsername()))
            return ((GUIMpDomainCacheManager)domainCacheManager)
                    .getSessionCollection(profileCode,
                            this.sessionProvider.getUsername(),
                            parentTypeCode,
                            collectionCode);
        else
            return ((GUIMpDomainCacheManager)domainCacheManager)
                    .getHeadCollection(profileCode, parentTypeCode, collectionCode);
    }

}
