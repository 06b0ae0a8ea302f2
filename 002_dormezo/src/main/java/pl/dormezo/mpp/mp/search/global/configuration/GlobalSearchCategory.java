/*
 * Fixes which search elements belong to each searchable category, and each of the eleven elements
 * appears in exactly one category. GlobalSearchConfiguration does not check the elements it is
 * given against these lists.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

public enum GlobalSearchCategory {
    PARAMETER(new GlobalSearchElement[]{
            GlobalSearchElement.PARAMETER_CODE,
            GlobalSearchElement.PARAMETER_DESCRIPTION,
            GlobalSearchElement.PARAMETER_LEVEL_CODE,
            GlobalSearchElement.PARAMETER_LEVEL_SOURCE
    }),

    PARAMETER_MATRIX(new GlobalSearchElement[]{
            GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE
    }),

    FUNCTION(new GlobalSearchElement[]{
            GlobalSearchElement.FUNCTION_CODE,
            GlobalSearchElement.FUNCTION_BODY
    }),

    DOMAIN(new GlobalSearchElement[]{
            GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE,
            GlobalSearchElement.DOMAIN_ELEMENT_CODE
    }),

    CONTEXT(new GlobalSearchElement[]{
            GlobalSearchElement.CONTEXT_TYPE_NAME,
            GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME
    });

    private GlobalSearchElement[] searchElements;

    GlobalSearchCategory(GlobalSearchElement[] elements) {
        this.searchElements = elements;
    }

    /**
     * Returns the enum's own array, which every caller shares, so writing into it changes this
     * category's elements everywhere.
     */
    public GlobalSearchElement[] getSearchElements() {
        return this.searchElements;
    }
}
