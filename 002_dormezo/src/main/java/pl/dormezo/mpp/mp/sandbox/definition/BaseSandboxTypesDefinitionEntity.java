/*
 * JPA mapped superclass giving definition entities a persisted name, description and two
 * timestamps. It also offers static lookups by name or id that subclasses can run over their child
 * collections. The lookups scan linearly and return the first match, so a duplicate after the
 * first is never found; contains builds on getByName. The name column is non-null, and both
 * lengths come from constants reachable through Identifiable.
 */
package pl.dormezo.mpp.mp.sandbox.definition;

import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * Common part of the context model definition, its types and their attributes: a name, a
 * description, and when the element was created and last changed.
 */
@MappedSuperclass
public abstract class BaseSandboxTypesDefinitionEntity extends Identifiable {

    @Column(nullable = false, length = NAME_FIELD_LENGTH)
    private String name;

    @Column(length = LONG_FIELD_LENGTH)
    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    /**
     * No-argument constructor for JPA; it leaves both dates null, unlike the other constructor.
     */
    protected BaseSandboxTypesDefinitionEntity() {
    }

    /**
     * A new element is stamped as created and modified now.
     */
    protected BaseSandboxTypesDefinitionEntity(String name, String description) {
        this.name = name;
        this.description = description;
        this.createdDate = new Date();
        // modifiedDate refers to the same Date object as createdDate until setModifiedDate
        // replaces it.
        this.modifiedDate = createdDate;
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

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Nothing in this class moves modifiedDate on its own; setName and setDescription leave it
     * unchanged, so callers stamp it.
     */
    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * @return the first element with exactly this name, or null (also for a null collection)
     */
    protected static <T extends BaseSandboxTypesDefinitionEntity> T getByName(String name, Collection<T> elements) {
        if (elements != null && name != null) {
            for (T element : elements) {
                // Calling equals on the argument tolerates elements whose name is null; matching
                // is exact and case-sensitive.
                if (name.equals(element.getName())) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * @return the element with this id, or null (also for a null id or collection)
     */
    protected static <T extends BaseSandboxTypesDefinitionEntity> T getById(Integer id, Collection<T> elements) {
        if (elements != null && id != null) {
            for (T element : elements) {
                if (element.getId() == id) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * true only when getByName finds a match, so a null name or collection gives false.
     */
    protected static <T extends BaseSandboxTypesDefinitionEntity> boolean contains(String name, Collection<T> elements) {
        return getByName(name, elements) != null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getId() + ", name=" + name + "]";
    }
}
