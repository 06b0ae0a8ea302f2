/*
 * Jackson mix-in for PaymentDefinition. It writes the concrete class name in an @type property so
 * subtypes round-trip, and it omits getFrequencyName.
 */
package pl.dormezo.mpp.mp.service.simulation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@FunctionalInterface
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public interface PaymentDefinitionJsonMixIn {
    @JsonIgnore
    String getFrequencyName();
}
