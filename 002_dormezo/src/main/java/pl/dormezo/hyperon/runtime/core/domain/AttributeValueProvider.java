/*
 * Adapts the resolver to a two-argument function of attribute and context. The context is chosen
 * in order: the given one, else the default from the constructor, else a fresh empty
 * HyperonContext.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.function.BiFunction;

import org.tordetra.engine.core.context.ParamContext;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;

/**
 * Evaluates the attributes of cached domain elements; the domain cache provider sets it on every
 * attribute it loads.
 */
public class AttributeValueProvider implements BiFunction<HyperonDomainAttribute, ParamContext, Object> {

    private final AttributeValueResolver resolver;

    private final ParamContext defaultContext;

    /**
     * @param defaultContext the context of evaluations given none; null for a new empty context
     */
    public AttributeValueProvider(AttributeValueResolver resolver, ParamContext defaultContext) {
        this.resolver = resolver;
        this.defaultContext = defaultContext;
    }

    @Override
    public Object apply(HyperonDomainAttribute attribute, ParamContext ctx) {
        // A fresh context is built on every call that lacks both, so evaluations without a context
        // share no state.
        ParamContext context = ctx != null ? ctx : defaultContext != null ? defaultContext : new HyperonContext();
        return resolver.resolve(attribute, context);
    }
}
