/*
 * Classifies refType and defaultRefType; stored by name, so renaming breaks rows.
 */
package pl.dormezo.mpp.domain.objects;

public enum DomainObjectTypeAttributeValueType {
    FUNCTION,
    PARAMETER,
    LITERAL
}
