/*
 * Names the source of an attribute's data type: a sandbox type or an engine type name.
 */
package pl.dormezo.mpp.mp.sandbox.definition;

public enum TypeDefinitionSource {
    SANDBOX_DEFINITION,
    SMART_PARAM,
    ;
}
