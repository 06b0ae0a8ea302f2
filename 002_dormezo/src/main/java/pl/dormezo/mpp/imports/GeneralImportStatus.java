/*
 * Overall outcome categories for an import.
 */
package pl.dormezo.mpp.imports;

public enum GeneralImportStatus {
    PUBLISHED,
    OK,
    SKIP,
    WARNING,
    ERROR;

    /**
     * Every constant except PUBLISHED. The getter returns this same array instance on each call.
     */
    private static final GeneralImportStatus[] IMPORTED_RELATED_STATUES = new GeneralImportStatus[]{OK, SKIP, WARNING, ERROR};

    public static GeneralImportStatus[] getImportRelatedStatues() {
        return IMPORTED_RELATED_STATUES;
    }
}
