/*
 * Adds who created and last changed a domain object, and when, to the common domain DTO. It
 * carries these four markers through the copy constructor, copy and toString. Each of these first
 * calls the parent's version, so every level of the hierarchy handles its own fields after those
 * above it.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

/**
 * A domain DTO that also tells who created and last changed the object, and when.
 */
public abstract class AbstractTimeMarkerDto extends AbstractCommonDto {

    private static final long serialVersionUID = 1L;

    protected Date createdDate;

    protected String createdBy;

    protected Date modifiedDate;

    protected String modifiedBy;

    /**
     * Only the code is set; the markers stay null until the setters or copy fill them.
     */
    protected AbstractTimeMarkerDto(String code) {
        super(code);
    }

    protected AbstractTimeMarkerDto(AbstractTimeMarkerDto source) {
        super(source);
        // The Date objects are assigned, not cloned, so the copy and the source share the same
        // mutable dates.
        this.createdDate = source.createdDate;
        this.createdBy = source.createdBy;
        this.modifiedDate = source.modifiedDate;
        this.modifiedBy = source.modifiedBy;
    }

    /**
     * Copies id, code, name and the change markers from the other object.
     */
    public void copy(AbstractTimeMarkerDto previous) {
        super.copy(previous);
        this.createdDate = previous.createdDate;
        this.createdBy = previous.createdBy;
        this.modifiedDate = previous.modifiedDate;
        this.modifiedBy = previous.modifiedBy;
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

    @Override
    public String toString() {
        // Appends the markers to the parent's text, so subclasses can keep extending the same
        // comma-separated string.
        return super.toString() + ", createdBy=" + createdBy + ", createdDate=" + createdDate
                + ", modifiedBy=" + modifiedBy + ", modifiedDate=" + modifiedDate;
    }
}
