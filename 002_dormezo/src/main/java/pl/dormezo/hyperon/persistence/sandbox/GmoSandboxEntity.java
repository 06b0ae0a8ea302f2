/*
 * One type of a stored context model with its attributes, made by GmoSandboxService from an
 * EntityRow and the attributes read for its id. The attribute list is copied on construction and
 * then handed out live. GmoSandbox.sort reorders it through sortAttributes, while findAttribute
 * and toStringInline only read it.
 */
package pl.dormezo.hyperon.persistence.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A type of the context model with its attributes. The root is the type the context itself is
 * (the profile's context model); the others are the types of nested objects and collections.
 */
public class GmoSandboxEntity {

    private final int id;
    private final String name;
    private final String desc;
    private final boolean root;
    private final String tableName;
    private final List<GmoSandboxAttribute> attributes;

    /**
     * @param id        the stored type's id, 0 for a type not stored yet
     * @param tableName the table the type's objects are stored in, or null
     */
    public GmoSandboxEntity(int id, String name, String desc, boolean root, String tableName,
                            Collection<GmoSandboxAttribute> attributes) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.root = root;
        this.tableName = tableName;
        // A copy, so the caller's collection stays independent; getAttributes then returns this
        // list itself, and changes made to it reach the entity.
        this.attributes = new ArrayList<>(attributes);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isRoot() {
        return root;
    }

    public String getTableName() {
        return tableName;
    }

    public List<GmoSandboxAttribute> getAttributes() {
        return attributes;
    }

    /**
     * @return the attribute with exactly this name, or null
     */
    public GmoSandboxAttribute findAttribute(String attrName) {
        for (GmoSandboxAttribute attribute : attributes) {
            // Exact, case-sensitive match; with duplicate names the first in list order wins.
            if (attribute.getName().equals(attrName)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Package-private and reached through GmoSandbox.sort. It orders by name in natural String
     * order, so uppercase names sort before lowercase ones.
     */
    void sortAttributes() {
        attributes.sort(Comparator.comparing(GmoSandboxAttribute::getName));
    }

    /**
     * One line: name, root flag, table and the attributes, e.g. "Policy(root, table=POLICY) [no:string, risks:Risk[]]".
     */
    public String toStringInline() {
        StringBuilder sb = new StringBuilder(name);
        List<String> flags = new ArrayList<>();
        if (root) {
            flags.add("root");
        }
        if (tableName != null) {
            flags.add("table=" + tableName);
        }
        // The parentheses are left out when the type is neither root nor stored in a table, giving
        // for example Risk [code:string].
        if (!flags.isEmpty()) {
            sb.append('(').append(String.join(", ", flags)).append(')');
        }
        sb.append(' ').append(attributes);
        return sb.toString();
    }

    @Override
    public String toString() {
        return "GmoSandboxEntity[id=" + id + ", " + toStringInline() + "]";
    }
}
