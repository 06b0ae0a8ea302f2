/*
 * A Spring service that answers collection and subpath questions about sandbox paths by delegating
 * to SandboxTypesDefinitionService, caching each answer per path string. The two invalidate
 * methods have empty bodies and work only through their annotations, which remove all entries from
 * the matching cache.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.KeyGenerator;
import com.googlecode.ehcache.annotations.TriggersRemove;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.sandbox.SandboxInspector;

@Service
public class SandboxInspectorImpl implements SandboxInspector {

    private SandboxTypesDefinitionService service;

    /**
     * Results are cached by the path string, so repeating a path does not call the service again
     * while the entry remains.
     */
    @Override
    @Cacheable(cacheName = "sandbox.isCollection", keyGenerator = @KeyGenerator(name = "StringCacheKeyGenerator"))
    public boolean isCollection(String path) {
        return service.isCollection(path);
    }

    @Override
    @Cacheable(cacheName = "sandbox.isSubpath", keyGenerator = @KeyGenerator(name = "StringCacheKeyGenerator"))
    public boolean isSubpath(String path) {
        return service.isSubPath(path);
    }

    @Override
    @TriggersRemove(cacheName = "sandbox.isCollection", removeAll = true)
    public void invalidateIsCollectionCache() {
    }

    @Override
    @TriggersRemove(cacheName = "sandbox.isSubpath", removeAll = true)
    public void invalidateIsSubpathCache() {
    }

    /**
     * The delegate is supplied by setter injection, and both lookups depend on it being set.
     */
    @Autowired
    public void setService(SandboxTypesDefinitionService service) {
        this.service = service;
    }
}
