/*
 * Link from an owning DomainElement to an element addressed by a path string inside a
 * DomainTypeCollection, rather than by a foreign key to the element itself.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * Relation between two elements of a domain object.
 * The referenced element is identified by its path within the given collection.
 */
@Entity
public class DomainReference extends Identifiable {

    private static final int MAX_PATH_LENGTH = 512;

    /**
     * Optional, so a reference can be saved with no owning element; when set, the owner's
     * references list, with its cascade and orphan removal, governs the reference's lifecycle.
     */
    @ManyToOne(fetch = LAZY, optional = true)
    private DomainElement parent;

    @ManyToOne(fetch = LAZY, optional = false)
    private DomainTypeCollection collection;

    @Column(nullable = false, length = MAX_PATH_LENGTH)
    private String elementPath;

    public DomainElement getParent() {
        return parent;
    }

    public void setParent(DomainElement parent) {
        this.parent = parent;
    }

    public DomainTypeCollection getCollection() {
        return collection;
    }

    public void setCollection(DomainTypeCollection collection) {
        this.collection = collection;
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }
}
