/*
 * Maps a region version row with its own sequence id, creation and update stamps, and flags for
 * active, archive and editing disabled. created() fills the creation stamp on insert. lastUpdate
 * is set at construction and moves only when callers invoke touch(). Removing a version also
 * removes its user choices and schedule entries through cascade. VersionData reads go through the
 * result mapping instead of loading this entity.
 */
package pl.dormezo.mpp.domain.region;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * A version of a region. At most one version of a region is active (the system version); users may
 * choose another one for themselves (UserRegionVersion). Native queries using "VersionDataMapping"
 * build VersionData from the columns id, region_id, code, profile_code, versionnumber, active,
 * description, in this order.
 */
@Entity
@SqlResultSetMapping(name = "VersionDataMapping",
    classes = @ConstructorResult(
        targetClass = VersionData.class,
        columns = {@ColumnResult(name = "id", type = Integer.class),
            @ColumnResult(name = "region_id", type = Integer.class),
            @ColumnResult(name = "code"),
            @ColumnResult(name = "profile_code"),
            @ColumnResult(name = "versionnumber"),
            @ColumnResult(name = "active", type = Integer.class),
            @ColumnResult(name = "description")}))
public class RegionVersion {

    private static final int DESCRIPTION_LENGTH = 512;
    private static final String SEQUENCE_NAME = "REGION_VER_SEQ";

    // With allocationSize 100, the provider reserves ids in blocks of 100 per sequence call.
    // REGION_VER_SEQ must therefore be defined with the same increment, and ids need not be
    // consecutive.
    @Id
    @SequenceGenerator(name = SEQUENCE_NAME, sequenceName = SEQUENCE_NAME, allocationSize = 100)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE_NAME)
    private Integer id;

    // Lazy, so getRegionCode and toString read the region's code and may load it; outside an open
    // session, an uninitialised proxy cannot be loaded.
    @ManyToOne(fetch = FetchType.LAZY)
    private Region region;

    /**
     * Stored as versionnumber, because NUMBER is an SQL keyword.
     */
    @Column(name = "versionnumber", length = 30)
    @NotNull
    private String number;

    @Column(length = DESCRIPTION_LENGTH)
    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date createdDate;

    @Column
    private String createdBy;

    // A primitive flag, so a new version starts inactive; archive and editionDisable likewise
    // start false.
    @Column(nullable = false)
    private boolean active;

    @Column(nullable = false)
    private boolean archive;

    @Column(nullable = false)
    private boolean editionDisable;

    // Set when the object is built, never by a persist callback; a version loaded from the
    // database takes the stored value instead.
    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date lastUpdate = new Date();

    /**
     * Users' choices of this version; removed together with the version.
     */
    @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<UserRegionVersion> userVersions = new ArrayList<>();

    /**
     * Schedule entries of this version; removed together with the version.
     */
    @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<RegionVersionSchedule> scheduledVersions = new ArrayList<>();

    /**
     * Stamps the creation (overwriting earlier values), like Region does.
     */
    @PrePersist
    public void created() {
        createdDate = new Date();
        createdBy = LoginHelper.getCurrentUserName();
    }

    // No callback calls this, so code that changes the version must call it for lastUpdate to
    // move. The new date comes from DateUtil.touch given the old one.
    public void touch() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Code of the region, null when the version has no region.
     */
    public String getRegionCode() {
        return region != null ? region.getCode() : null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isEditionDisable() {
        return editionDisable;
    }

    public void setEditionDisable(boolean editionDisable) {
        this.editionDisable = editionDisable;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    // mappedBy puts the foreign key on UserRegionVersion, so adding an entry here stores no link
    // unless the entry's own regionVersion is set too.
    public List<UserRegionVersion> getUserVersions() {
        return userVersions;
    }

    public void setUserVersions(List<UserRegionVersion> userVersions) {
        this.userVersions = userVersions;
    }

    // Owned by RegionVersionSchedule in the same way: the link is stored only through the schedule
    // entry's regionVersion.
    public List<RegionVersionSchedule> getScheduledVersions() {
        return scheduledVersions;
    }

    public void setScheduledVersions(List<RegionVersionSchedule> scheduledVersions) {
        this.scheduledVersions = scheduledVersions;
    }

    @Override
    public String toString() {
        // For id 5 in region R1, number 2.0, active and not archived, this gives
        // RegionVersion#5[R1/2.0, active]. With no region it shows null/2.0.
        return "RegionVersion#" + id + "[" + getRegionCode() + "/" + number + (active ? ", active" : "")
                + (archive ? ", archive" : "") + "]";
    }
}
