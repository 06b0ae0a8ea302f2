/*
 * Holds a context definition built up by repeated addEntity calls. The entity list keeps insertion
 * order, which is the order DefinitionPrinter writes. A map from entity name to TupleDef records
 * the tables of those entities that have one. Readers get the entities as a read-only view, look
 * one up by name, or ask for its table.
 */
package pl.dormezo.hyperon.persistence.model.def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pl.dormezo.hyperon.persistence.dao.TupleDef;
import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;

/**
 * A context definition: the types of a profile's context model in order, and the tables that
 * types are stored in. It is what the "context.def" text holds (see DefinitionPrinter and
 * DefinitionParser).
 */
public class BundleDef {

    private final List<EntityDef> entities = new ArrayList<>();
    /**
     * Keyed by entity name. Adding a second entity with the same name and a table replaces the
     * earlier mapping, while both entities stay in the list and getEntity finds the first.
     */
    private final Map<String, TupleDef> tuples = new LinkedHashMap<>();

    /**
     * @param tableName the table of the entity's objects, or null when it has none
     */
    public BundleDef addEntity(EntityDef entity, String tableName) {
        entities.add(entity);
        if (tableName != null) {
            tuples.put(entity.getName(), new TupleDef(entity.getName(), tableName));
        }
        return this;
    }

    public List<EntityDef> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    /**
     * @return the entity with exactly this name, or null
     */
    public EntityDef getEntity(String name) {
        for (EntityDef entity : entities) {
            // Exact, case-sensitive match on the first entity in insertion order.
            if (entity.getName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * @param quiet true to get null for an entity without a table, false to be refused
     * @return the table mapping of the named entity
     * @throws HyperonPersistenceException when the entity has no table and quiet is false
     */
    public TupleDef getTupleDef(String entityName, boolean quiet) {
        TupleDef tuple = tuples.get(entityName);
        if (tuple == null && !quiet) {
            throw new HyperonPersistenceException("No table defined for entity: " + entityName);
        }
        return tuple;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BundleDef)) {
            return false;
        }
        BundleDef other = (BundleDef) o;
        // The list comparison depends on order, while Map equality ignores the LinkedHashMap's
        // insertion order.
        return entities.equals(other.entities) && tuples.equals(other.tuples);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entities, tuples);
    }

    @Override
    public String toString() {
        return "BundleDef[entities=" + entities + ", tuples=" + tuples.values() + "]";
    }
}
