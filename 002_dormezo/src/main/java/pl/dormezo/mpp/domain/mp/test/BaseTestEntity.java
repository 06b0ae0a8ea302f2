/*
 * Base mapping for test entities: each subclass gets the id, a required name and the modification
 * stamp columns in its own table. A date passed to setModifiedDate survives only until the next
 * insert or update, when the callback replaces it.
 */
package pl.dormezo.mpp.domain.mp.test;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * Common part of stored test cases and test packages: a name and who changed it last, and when.
 * modifiedDate is stamped on every save; the saving service sets modifiedBy.
 */
@MappedSuperclass
public abstract class BaseTestEntity extends Identifiable {

    @Column(nullable = false, length = NAME_FIELD_LENGTH)
    private String name;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date modifiedDate;

    @Column(length = L100)
    private String modifiedBy;

    /**
     * Called by the provider before an insert and before an update it flushes; untouched entities
     * keep their old date.
     */
    @PrePersist
    @PreUpdate
    public void modified() {
        modifiedDate = new Date();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
