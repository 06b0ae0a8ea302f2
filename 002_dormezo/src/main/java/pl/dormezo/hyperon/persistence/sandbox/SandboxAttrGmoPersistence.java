package pl.dormezo.hyperon.persistence.sandbox;

/**
 * How an attribute of a context model type is stored when the context is persisted: not at all
 * (NO), as a nested object or collection of the referenced type (YES), in the generic key/value
 * storage of its type (GENERIC), or in a column of the type's own table (DB_COLUMN).
 */
public enum SandboxAttrGmoPersistence {
    NO,
    YES,
    GENERIC,
    DB_COLUMN;

    /**
     * @return the constant's name, or null for null
     */
    public static String code(SandboxAttrGmoPersistence value) {
        return value == null ? null : value.name();
    }
}
