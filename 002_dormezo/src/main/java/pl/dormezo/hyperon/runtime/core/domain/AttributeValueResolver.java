/*
 * Dispatches on an attribute's raw type. Parameter and function attributes go to the
 * CascadeEvaluator with the engine and the context; any other raw type, null included, returns the
 * raw value text unchanged.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import org.tordetra.engine.core.context.ParamContext;

import pl.dormezo.hyperon.runtime.core.CascadeEvaluator;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto.RawType;

/**
 * Evaluates a domain attribute: a literal is its text; a parameter attribute ("rate",
 * "tariff[rate]") the parameter's cell and a function attribute ("premium(100)") the function's
 * result, both for the context, through the engine.
 */
public class AttributeValueResolver {

    private final HyperonEngine engine;

    private final CascadeEvaluator cascades = new CascadeEvaluator();

    public AttributeValueResolver(HyperonEngine engine) {
        this.engine = engine;
    }

    public Object resolve(HyperonDomainAttribute attribute, ParamContext ctx) {
        RawType type = attribute.getRawType();
        // For the evaluated kinds the raw value holds the parameter path or the function call;
        // otherwise it is the literal itself.
        String value = attribute.getRawValue();
        if (type == RawType.PARAMETER) {
            return cascades.evaluateParameter(engine, value, ctx);
        }
        if (type == RawType.FUNCTION) {
            return cascades.evaluateFunction(engine, value, ctx);
        }
        return value;
    }
}
