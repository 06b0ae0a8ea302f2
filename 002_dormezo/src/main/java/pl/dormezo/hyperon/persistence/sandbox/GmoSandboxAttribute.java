/*
 * Immutable attribute of a stored context model type, built by GmoSandboxDao from one
 * sandboxattribute row joined to its types. Besides the plain getters, isColumnMapping reads the
 * binding text to tell whether the value has its own column. The suggested values come as one
 * optional object attached while reading.
 */
package pl.dormezo.hyperon.persistence.sandbox;

/**
 * An attribute of a context model type: its name, the type of its value (an engine type name such
 * as "number", or the name of another type of the model), whether it holds a collection, and how
 * it is stored (binding and column).
 */
public class GmoSandboxAttribute {

    private final Integer id;
    private final String name;
    private final String type;
    /**
     * Set by GmoSandboxDao from the row's typeDefinedBy. It is false only for SANDBOX_DEFINITION,
     * and then type is the name of the referenced model type.
     */
    private final boolean simpleType;
    private final boolean collection;
    private final String description;
    /**
     * Kept as the constant's name text rather than the enum value, so checks on it compare names.
     */
    private final String gmoBinding;
    private final String columnName;
    private final GmoSandboxSuggestedValue suggestedValue;

    /**
     * @param id         the stored attribute's id, null for an attribute not stored yet
     * @param simpleType true when type names an engine type, false when it names a model type
     * @param gmoBinding name of a {@link SandboxAttrGmoPersistence} constant, or null
     */
    public GmoSandboxAttribute(Integer id, String name, String type, boolean simpleType, boolean collection,
                               String description, String gmoBinding, String columnName,
                               GmoSandboxSuggestedValue suggestedValue) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.simpleType = simpleType;
        this.collection = collection;
        this.description = description;
        this.gmoBinding = gmoBinding;
        this.columnName = columnName;
        this.suggestedValue = suggestedValue;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isSimpleType() {
        return simpleType;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getDescription() {
        return description;
    }

    public String getGmoBinding() {
        return gmoBinding;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * True when the value is stored in a column of its type's table.
     */
    public boolean isColumnMapping() {
        // Compares with the constant's name, so a null binding or any other name gives false.
        return SandboxAttrGmoPersistence.DB_COLUMN.name().equals(gmoBinding);
    }

    /**
     * @return the suggested values configuration, or null when the attribute has none
     */
    public GmoSandboxSuggestedValue getSuggestedValue() {
        return suggestedValue;
    }

    @Override
    public String toString() {
        // For example risks:Risk[] DB_COLUMN column=RISKS; id, description and suggested value are
        // left out.
        return name + ":" + type + (collection ? "[]" : "")
                + (gmoBinding == null ? "" : " " + gmoBinding)
                + (columnName == null ? "" : " column=" + columnName);
    }
}
