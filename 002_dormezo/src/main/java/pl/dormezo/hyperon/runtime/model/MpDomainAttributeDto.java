/*
 * Only holds the RawType enum; the private constructor prevents instances. HyperonDomainAttribute
 * evaluates any other raw type only through a provider.
 */
package pl.dormezo.hyperon.runtime.model;

/**
 * Domain attribute value types as the runtime reads them.
 */
public final class MpDomainAttributeDto {

    /**
     * How an attribute's raw value is evaluated: as literal text, as the name of a parameter or
     * as the name of a function. The names match the stored reference types.
     */
    public enum RawType {
        FUNCTION,
        PARAMETER,
        LITERAL
    }

    private MpDomainAttributeDto() {
    }
}
