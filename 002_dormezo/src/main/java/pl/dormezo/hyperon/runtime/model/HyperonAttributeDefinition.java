/*
 * A read-only view of an attribute definition: getDefaultValue holds the raw default text, which
 * is evaluated the way getDefaultType says.
 */
package pl.dormezo.hyperon.runtime.model;

import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto.RawType;

/**
 * An attribute declared by a domain type, with its optional default value.
 */
public interface HyperonAttributeDefinition {

    String getCode();

    String getName();

    String getGroupName();

    /**
     * @return how the default value is evaluated, or null when the definition has no default
     */
    RawType getDefaultType();

    String getDefaultValue();
}
