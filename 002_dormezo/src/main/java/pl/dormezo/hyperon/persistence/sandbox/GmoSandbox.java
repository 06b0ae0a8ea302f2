/*
 * One profile's context model as read by GmoSandboxService: a definition id and a mutable list of
 * GmoSandboxEntity objects. getRoot returns the first entity flagged as root. sort reorders the
 * list in place, together with each entity's attributes.
 */
package pl.dormezo.hyperon.persistence.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The context model of one profile: its types (entities) with their attributes.
 */
public class GmoSandbox {

    private final int id;
    private final List<GmoSandboxEntity> entities;

    /**
     * @param id the id of the stored definition, 0 for a model not stored
     */
    public GmoSandbox(int id, Collection<GmoSandboxEntity> entities) {
        this.id = id;
        // Copied, so later changes to the caller's collection do not reach the model; getEntities
        // then hands out this very list.
        this.entities = new ArrayList<>(entities);
    }

    public int getId() {
        return id;
    }

    public List<GmoSandboxEntity> getEntities() {
        return entities;
    }

    /**
     * @return the root entity, or null when the model has none
     */
    public GmoSandboxEntity getRoot() {
        for (GmoSandboxEntity entity : entities) {
            if (entity.isRoot()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Orders the entities root first, then by name, and the attributes of each entity by name.
     */
    public void sort() {
        // Sorting on !isRoot puts false first, so the root comes before every other type; for
        // example, Risk, Policy(root), Cover becomes Policy, Cover, Risk.
        entities.sort(Comparator.comparing((GmoSandboxEntity e) -> !e.isRoot()).thenComparing(GmoSandboxEntity::getName));
        for (GmoSandboxEntity entity : entities) {
            entity.sortAttributes();
        }
    }

    @Override
    public String toString() {
        return "GmoSandbox[id=" + id + ", entities=" + entities + "]";
    }
}
