/*
 * Maps a named category with an active flag and an access-control flag. Its parameter and function
 * sets are inverse sides, so category links are written only from Parameter and Function.
 */
package pl.dormezo.mpp.domain.mp;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

/**
 * A tag of parameters and functions. An access-control category also guards them with the rights
 * PAR_R_CAT_&lt;name&gt; and PAR_W_CAT_&lt;name&gt;. The parameter and function sides own the link
 * tables parameter_category and function_category.
 */
@Entity
public class Category extends Identifiable {

    @Column(nullable = false, length = L100)
    private String name;

    @Column(length = LONG_FIELD_LENGTH)
    private String description;

    /**
     * Primitive flags default to false, so a new category is inactive and has no access control
     * until the setters are called.
     */
    @Column(nullable = false)
    private boolean active;

    @Column(nullable = false)
    private boolean accessControl;

    @ManyToMany(mappedBy = "categories")
    private Set<Parameter> parameters = new HashSet<>();

    @ManyToMany(mappedBy = "categories")
    private Set<Function> functions = new HashSet<>();

    public Category() {
    }

    /**
     * Builds an object that carries only an id, with every other field left at its default.
     */
    public Category(int id) {
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public void setAccessControl(boolean accessControl) {
        this.accessControl = accessControl;
    }

    /**
     * Returns the live set. There is no setter, and changes made to this set alone are not
     * written.
     */
    public Set<Parameter> getParameters() {
        return parameters;
    }

    public Set<Function> getFunctions() {
        return functions;
    }

    @Override
    public String toString() {
        // Example: id 5, name tax, inactive and access-controlled gives Category#5[tax, inactive,
        // ac]; an active category without access control gives Category#5[tax].
        return "Category#" + getId() + "[" + name + (active ? "" : ", inactive") + (accessControl ? ", ac" : "") + "]";
    }
}
