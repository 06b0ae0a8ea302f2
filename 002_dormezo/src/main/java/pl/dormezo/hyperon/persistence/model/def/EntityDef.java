/*
 * Immutable name, description and root flag of one type, plus an ordered attribute list that only
 * addAttribute extends. addAttribute returns this, so a type can be built in one chain before it
 * is passed to BundleDef.addEntity.
 */
package pl.dormezo.hyperon.persistence.model.def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A type of a context definition: its name, description, whether it is the root (the context
 * itself), and its attributes in order.
 */
public class EntityDef {

    private final String name;
    private final String description;
    private final boolean root;
    private final List<AttributeDef> attributes = new ArrayList<>();

    public EntityDef(String name, String description, boolean root) {
        this.name = name;
        this.description = description;
        this.root = root;
    }

    public EntityDef addAttribute(AttributeDef attribute) {
        attributes.add(attribute);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRoot() {
        return root;
    }

    public List<AttributeDef> getAttributes() {
        // Read-only view of the live list, so attributes added later show through it.
        return Collections.unmodifiableList(attributes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityDef)) {
            return false;
        }
        EntityDef other = (EntityDef) o;
        // Attribute lists are compared element by element in order, so the same attributes in
        // another order make the entities unequal.
        return root == other.root
                && Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && attributes.equals(other.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, root, attributes);
    }

    @Override
    public String toString() {
        // Prints for example EntityDef[Policy root [number:string, risks:Risk[]]].
        return "EntityDef[" + name + (root ? " root" : "") + " " + attributes + "]";
    }
}
