/*
 * Carries a category's stored id, validated name, description, and active and access-control
 * flags. Equality and hash use the name alone, so sets and list removal treat categories with the
 * same name as one even when their ids differ.
 */
package pl.dormezo.mpp.mp.api.dto.category;

import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * A category (tag) of parameters and functions. Categories are identified by name: two DTOs with
 * the same name are equal, whatever their ids (a category read from an import file has a name
 * only).
 */
@Getter
@Setter
public class CategoryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 100, message = "{common.incorrectName}")
    private String name;

    private String description;

    private boolean active;

    private boolean accessControl;

    /**
     * A category without an id is not stored yet.
     */
    public boolean isNewObject() {
        // The id is an Integer, so null rather than 0 marks a new category.
        return id == null;
    }

    public CategoryDto copy() {
        CategoryDto copy = new CategoryDto();
        copy.setId(id);
        copy.setName(name);
        copy.setDescription(description);
        copy.setActive(active);
        copy.setAccessControl(accessControl);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Case-sensitive: fin and FIN differ here, though ParameterDto upper-cases names when it
        // builds right names.
        return Objects.equals(name, ((CategoryDto) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Example: id 5, name X, inactive, with access control, gives CategoryDto#5[X, inactive,
        // ac].
        return "CategoryDto#" + id + "[" + name + (active ? "" : ", inactive") + (accessControl ? ", ac" : "") + "]";
    }
}
