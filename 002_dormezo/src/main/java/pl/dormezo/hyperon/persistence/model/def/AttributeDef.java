/*
 * Immutable description of one attribute as held in a BundleDef; EntityDef collects these in order
 * and DefinitionPrinter writes each from its getters. Apart from the collection flag, any field
 * may be null, and DefinitionPrinter leaves a null description, column, binding or provider out of
 * the text. Equality and hash cover all eight fields, so two definitions compare equal only when
 * every detail matches.
 */
package pl.dormezo.hyperon.persistence.model.def;

import java.util.Objects;

/**
 * An attribute of a type in a context definition. The type is an engine type name ("string",
 * "number" ...) or the name of another entity of the same bundle.
 */
public class AttributeDef {

    private final String name;
    private final String type;
    /**
     * Marks a collection of the named type; the type name is kept without the "[]" that toString
     * and DefinitionPrinter add for it.
     */
    private final boolean collection;
    private final String description;
    private final String column;
    private final String binding;
    private final String valueProvider;
    /**
     * Free text for the provider; DefinitionPrinter writes it only when valueProvider is set.
     */
    private final String valueProviderSettings;

    /**
     * @param binding       name of a SandboxAttrGmoPersistence constant, or null
     * @param valueProvider name of the suggested values provider, or null when none is set
     */
    public AttributeDef(String name, String type, boolean collection, String description, String column,
                        String binding, String valueProvider, String valueProviderSettings) {
        this.name = name;
        this.type = type;
        this.collection = collection;
        this.description = description;
        this.column = column;
        this.binding = binding;
        this.valueProvider = valueProvider;
        this.valueProviderSettings = valueProviderSettings;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isCollection() {
        return collection;
    }

    public String getDescription() {
        return description;
    }

    public String getColumn() {
        return column;
    }

    public String getBinding() {
        return binding;
    }

    public String getValueProvider() {
        return valueProvider;
    }

    public String getValueProviderSettings() {
        return valueProviderSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttributeDef)) {
            return false;
        }
        AttributeDef other = (AttributeDef) o;
        return collection == other.collection
                && Objects.equals(name, other.name)
                && Objects.equals(type, other.type)
                && Objects.equals(description, other.description)
                && Objects.equals(column, other.column)
                && Objects.equals(binding, other.binding)
                && Objects.equals(valueProvider, other.valueProvider)
                && Objects.equals(valueProviderSettings, other.valueProviderSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, collection, description, column, binding, valueProvider, valueProviderSettings);
    }

    @Override
    public String toString() {
        // Short form only, for example risks:Risk[]. Description, column, binding and provider are
        // left out, so two unequal attributes can print alike.
        return name + ":" + type + (collection ? "[]" : "");
    }
}
