/*
 * Lists every field a global search can match against; GlobalSearchCategory groups them, one
 * category per element.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

public enum GlobalSearchElement {
    PARAMETER_CODE,
    PARAMETER_DESCRIPTION,
    PARAMETER_LEVEL_CODE,
    PARAMETER_LEVEL_SOURCE,
    PARAMETER_MATRIX_CELL_VALUE,
    FUNCTION_CODE,
    FUNCTION_BODY,
    DOMAIN_ATTRIBUTE_VALUE,
    DOMAIN_ELEMENT_CODE,
    CONTEXT_TYPE_NAME,
    CONTEXT_ATTRIBUTE_NAME
}
