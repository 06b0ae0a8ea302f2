/*
 * Supplies the shared id, code and name of domain objects, with copying, a newness test and value
 * equality over all three fields. Subclasses reach the fields directly through protected access or
 * fill them with the copy constructor and copy.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Common part of the domain DTOs: id, code and name. An id of 0 or less marks an object that is
 * not stored yet (-1 is used for new objects).
 */
public abstract class AbstractCommonDto implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int id;

    protected String code;

    protected String name;

    protected AbstractCommonDto(String code) {
        this.code = code;
    }

    protected AbstractCommonDto(AbstractCommonDto source) {
        this.id = source.id;
        this.code = source.code;
        this.name = source.name;
    }

    /**
     * Boxes the int field, so it never returns null.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True for an object that has no stored id yet.
     */
    public boolean isNew() {
        // Example: ids 0 and -1 both count as new, and 1 does not.
        return id <= 0;
    }

    /**
     * Copies id, code and name from the other object.
     */
    public void copy(AbstractCommonDto previous) {
        // Same assignments as the copy constructor, for an existing instance; fields declared in a
        // subclass are not touched.
        this.id = previous.id;
        this.code = previous.code;
        this.name = previous.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractCommonDto that = (AbstractCommonDto) o;
        // The runtime classes must match and all three fields must be equal, so instances of two
        // different subclasses are never equal. Changing the code or name changes both equality
        // and hash.
        return id == that.id && Objects.equals(code, that.code) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name);
    }

    @Override
    public String toString() {
        return "id=" + id + ", code=" + code + ", name=" + name;
    }
}
