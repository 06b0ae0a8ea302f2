/*
 * Binds the inherited domain cache refresh checks to the DAO given at construction and adds no
 * behaviour of its own. Every decision about staleness comes from the parent class.
 */
package pl.dormezo.mpp.cache.domain;

import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheRefreshController;

/**
 * Refresh controller of the GUI domain cache (GUIMpDomainCacheManager): tells whether the published
 * domain of a profile, or what one user sees of it in their work session, changed since the cached
 * tree was built, from the state the factory's domain cache DAO reads.
 */
public class GUIMpDomainRefreshController extends DomainCacheRefreshController {

    public GUIMpDomainRefreshController(DomainCacheJdbcDao dao) {
        super(dao);
    }
}
