/*
 * Gives functions read access to the domain cache. get resolves a profile and path to an element,
 * and getValue builds on it to look up an attribute and evaluate it for the context, turning every
 * missing piece into an exception.
 */
package pl.dormezo.hyperon.runtime.rhino;

import org.tordetra.engine.core.context.ParamContext;

import pl.dormezo.hyperon.runtime.core.domain.MpDomainCache;
import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;

/**
 * The domain as functions see it ("domain"): elements by profile and path, and the values of
 * their attributes for a context.
 */
public class RhinoDomain {

    private final MpDomainCache domainCache;

    /**
     * @param domainCache the engine's domain cache; null when the engine runs without one
     */
    public RhinoDomain(MpDomainCache domainCache) {
        this.domainCache = domainCache;
    }

    /**
     * @return the element at the path, e.g. {@code domain.get('LIFE', '/products[P1]')}, or null
     */
    public HyperonDomainObject get(String profileCode, String path) {
        if (domainCache == null) {
            // The check fails on use rather than at construction, so an engine without a cache can
            // still expose this object.
            throw new HyperonIllegalStateException("the engine runs without a domain cache");
        }
        return domainCache.getDomain(profileCode, path);
    }

    /**
     * @return the value of the element's attribute for the context, e.g.
     *         {@code domain.getValue('LIFE', '/products[P1]', 'rate', ctx)}
     * @throws HyperonRuntimeException when there is no such element or attribute
     */
    public Object getValue(String profileCode, String path, String attributeCode, ParamContext ctx) {
        // This reuses get, so a missing cache also throws here, before any element lookup.
        HyperonDomainObject element = get(profileCode, path);
        if (element == null) {
            throw new HyperonRuntimeException("no domain element " + path + " in profile " + profileCode);
        }
        HyperonDomainAttribute attribute = element.getAttribute(attributeCode);
        if (attribute == null) {
            throw new HyperonRuntimeException("no attribute " + attributeCode + " in domain element " + path);
        }
        // The attribute is evaluated for the context, and that result is unwrapped with get before
        // it is returned to the script.
        return attribute.getValue(ctx).get();
    }
}
