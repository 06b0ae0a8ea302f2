/*
 * Immutable value holding one attribute's code and name plus the type and name it refers to,
 * compared by all four fields.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class DomainAttributeModel {
    @Getter
    private final String attributeCode;
    @Getter
    private final String attributeName;
    @Getter
    private final String refType;
    @Getter
    private final String refName;
}
