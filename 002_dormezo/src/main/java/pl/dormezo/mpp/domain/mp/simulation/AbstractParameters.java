/*
 * Base mapping for saved simulation parameter sets; each entity subclass gets these columns in its
 * own table. The persist and update callback refreshes modifiedDate just before each insert or
 * flushed change. A value given through setModifiedDate is therefore replaced on save, while
 * modifiedBy stays as the caller set it.
 */
package pl.dormezo.mpp.domain.mp.simulation;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * A saved simulation setup: a unique name and its definition serialized as text. modifiedDate is
 * stamped on every save; the saving service sets modifiedBy.
 */
@MappedSuperclass
public abstract class AbstractParameters extends Identifiable {

    /**
     * Column size of the text (a CLOB).
     */
    private static final int LOB_LENGTH = 16 * 1024 * 1024;

    /**
     * Required, so the database rejects a row without a name.
     */
    @Column(nullable = false, length = NAME_FIELD_LENGTH)
    private String name;

    @Lob
    @Column(length = LOB_LENGTH)
    private String content;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date modifiedDate;

    @Column(length = L100)
    private String modifiedBy;

    /**
     * Runs only when the provider actually writes the row; an entity with no changed fields
     * triggers no update and keeps its old date.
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
