/*
 * Persistent node of a domain object tree. Each element sits in one DomainTypeCollection, may
 * point to a parent element, and owns its child elements, attribute values, extra attributes and
 * references. The four owned lists cascade every JPA operation and use orphan removal, so saving
 * or deleting an element carries through the subtree below it, and dropping an entry from a list
 * deletes that row at flush. The head, archive, copyFromId, workSessionId and regionVersion fields
 * mirror the flags held by WorkSessionData.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.Identifiable;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

@Entity
public class DomainElement extends Identifiable {

    public static final int MAX_CODE_LENGTH = 100;

    public static final int MAX_NAME_LENGTH = 255;

    /**
     * Unlike the other to-one links, profile keeps the default eager fetch, so loading an element
     * also loads its profile.
     */
    @ManyToOne
    private DomainProfile profile;

    @ManyToOne(fetch = LAZY)
    private DomainElement parent;

    /**
     * optional = false, so an element cannot be persisted without a collection.
     */
    @ManyToOne(fetch = LAZY, optional = false)
    private DomainTypeCollection collection;

    @ManyToOne(fetch = LAZY)
    private RegionVersion regionVersion;

    @Column(nullable = false, length = MAX_CODE_LENGTH)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column(nullable = false)
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(nullable = false)
    private boolean archive;

    /**
     * A plain id column rather than an association, so no foreign key or lazy load is involved.
     */
    @Column
    private Integer copyFromId;

    @Column(nullable = false)
    private boolean head;

    /**
     * Primitive int with a non-null column, so an unset session is stored as 0, unlike the
     * nullable Integer in WorkSessionData.
     */
    @Column(nullable = false)
    private int workSessionId;

    /**
     * Last modification date of this element.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    /**
     * Filled lazily and ordered by code whenever the provider loads it.
     */
    @OneToMany(mappedBy = DomainReference_.PARENT, fetch = LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(DomainElement_.CODE)
    private List<DomainElement> children = new ArrayList<>();

    @OneToMany(mappedBy = DomainElementAttribute_.DOMAIN_ELEMENT, fetch = LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainElementAttribute> attributes = new ArrayList<>();

    @OneToMany(mappedBy = DomainElementExtraAttr_.DOMAIN_ELEMENT, fetch = LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainElementExtraAttr> extraAttributes = new ArrayList<>();

    @OneToMany(mappedBy = DomainReference_.PARENT, fetch = LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainReference> references = new ArrayList<>();

    /**
     * JPA calls this before flushing an update of a changed element, so callers need not refresh
     * lastUpdate themselves; it does not run on insert, where the field initializer supplies the
     * value.
     */
    @PreUpdate
    public void onUpdate() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    public DomainProfile getProfile() {
        return profile;
    }

    public void setProfile(DomainProfile profile) {
        this.profile = profile;
    }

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

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    public String getCode() {
        return code;
    }

    /**
     * Trims surrounding whitespace before storing, so " A1 " becomes "A1"; a null code throws
     * NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.trim();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public Integer getCopyFromId() {
        return copyFromId;
    }

    public void setCopyFromId(Integer copyFromId) {
        this.copyFromId = copyFromId;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public int getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(int workSessionId) {
        this.workSessionId = workSessionId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void touch() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    public List<DomainElement> getChildren() {
        return children;
    }

    public void setChildren(List<DomainElement> children) {
        this.children = children;
    }

    public List<DomainElementAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DomainElementAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<DomainElementExtraAttr> getExtraAttributes() {
        return extraAttributes;
    }

    public void setExtraAttributes(List<DomainElementExtraAttr> extraAttributes) {
        this.extraAttributes = extraAttributes;
    }

    public List<DomainReference> getReferences() {
        return references;
    }

    public void setReferences(List<DomainReference> references) {
        this.references = references;
    }
}
