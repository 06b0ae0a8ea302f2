/*
 * Immutable pair of an entity name and a table name, built by BundleDef.addEntity and read by
 * DefinitionPrinter for the table clause. Two instances are equal exactly when both names are
 * equal, nulls included, and hashCode uses the same two fields.
 */
package pl.dormezo.hyperon.persistence.dao;

import java.util.Objects;

/**
 * The table the objects of one context model type are stored in.
 */
public class TupleDef {

    private final String entityName;
    private final String tableName;

    public TupleDef(String entityName, String tableName) {
        this.entityName = entityName;
        this.tableName = tableName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TupleDef)) {
            return false;
        }
        TupleDef other = (TupleDef) o;
        return Objects.equals(entityName, other.entityName) && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityName, tableName);
    }

    @Override
    public String toString() {
        // Renders for example TupleDef[Policy -> POLICY].
        return "TupleDef[" + entityName + " -> " + tableName + "]";
    }
}
