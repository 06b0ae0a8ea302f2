/*
 * Evaluation is deferred: getValue returns a Supplier that looks for the provider only when get is
 * called, so a provider set after getValue still takes effect. Inside the supplier a set provider
 * wins for every raw type. Without one, a literal or unset raw type returns the raw text and any
 * other type throws.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.tordetra.engine.core.context.ParamContext;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto.RawType;

/**
 * An attribute value of a cached domain element. The raw type says whether the raw value is
 * literal text or the name of a parameter or function to evaluate. Evaluation is handed to the
 * value provider that the domain cache loader sets; a literal needs none.
 */
@Getter
@Setter
public class HyperonDomainAttribute {

    private Integer id;
    private String code;
    private String name;
    /** Value type of the attribute (e.g. string, number, integer, date, boolean). */
    private String type;
    private RawType rawType;
    private String rawValue;
    private HyperonDomainObject domainObject;
    /** Evaluates this attribute in a context. */
    private BiFunction<HyperonDomainAttribute, ParamContext, Object> valueProvider;

    /**
     * @return the value of this attribute in the given context; it is evaluated when get() is
     *         called
     * @throws HyperonIllegalStateException on get() when a parameter or function attribute has
     *                                      no value provider
     */
    public Supplier<Object> getValue(ParamContext ctx) {
        // Examples: with rawType PARAMETER and no provider, get() throws; with rawType null and
        // rawValue "10", it returns "10".
        return () -> {
            if (valueProvider != null) {
                // A provider, once set, is used for literals as well and decides their value too.
                return valueProvider.apply(this, ctx);
            }
            if (rawType == null || rawType == RawType.LITERAL) {
                return rawValue;
            }
            throw new HyperonIllegalStateException("no value provider to evaluate attribute " + code
                    + " of type " + rawType);
        };
    }

    @Override
    public String toString() {
        // With no owning element the output is just "{premium}"; otherwise the element path comes
        // first, as in "/risks[R1]{premium}".
        return (domainObject == null ? "" : domainObject.getPath()) + "{" + code + "}";
    }
}
