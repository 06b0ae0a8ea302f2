/*
 * Base mapping that adds created and modified timestamps and user names to any subclass entity.
 * JPA lifecycle callbacks fill them, taking the name from LoginHelper.getCurrentUserName.
 */
package pl.dormezo.mpp.domain.mp;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.LoginHelper;

/**
 * An identifiable entity that records who created it and who changed it last, and when. The
 * creation stamp is filled on the first insert unless it was set before; the modification stamp is
 * refreshed on every insert and update.
 */
@MappedSuperclass
public class IdentifiableChangeMarker extends Identifiable {

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date createdDate;

    @Column(length = L100)
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date modifiedDate;

    @Column(length = L100)
    private String modifiedBy;

    @PrePersist
    public void onCreate() {
        // A single timestamp is taken, so a new row's created and modified dates are identical.
        Date now = new Date();
        // Creation values already set before the first insert are kept; only missing ones are
        // filled.
        if (createdDate == null) {
            createdDate = now;
        }
        if (createdBy == null) {
            createdBy = LoginHelper.getCurrentUserName();
        }
        // The modification pair is always overwritten, even when the caller set it.
        modifiedDate = now;
        modifiedBy = LoginHelper.getCurrentUserName();
    }

    @PreUpdate
    public void onModify() {
        // On update only the modification pair changes; the creation data stays as stored.
        modifiedDate = new Date();
        modifiedBy = LoginHelper.getCurrentUserName();
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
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
