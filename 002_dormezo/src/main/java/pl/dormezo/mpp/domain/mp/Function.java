/*
 * Persistent definition of a named function whose body is a required FunctionImpl, which is loaded
 * eagerly and persisted, merged and removed together with the function. It also carries categories
 * and versioning state: a work session id, a head flag (shown as head or session in toString), an
 * optional lazily loaded region version and a last-update timestamp. Callers change it through
 * setters and touch(). archive() stamps a new time, sets the archive flag and renames the function
 * with a timestamped prefix.
 */
package pl.dormezo.mpp.domain.mp;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.BatchSize;
import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.hyperon.runtime.helper.StrUtil;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

@Entity
public class Function extends Identifiable {

    private String name;

    @Column(length = CODE_FIELD_LENGTH)
    private String type;

    /**
     * Cascade ALL passes persist, merge, remove, refresh and detach on to the implementation.
     * optional = false requires an implementation before the row can be saved.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, optional = false)
    private FunctionImpl implementation;

    @ManyToMany
    @BatchSize(size = 20)
    private Set<Category> categories = new HashSet<Category>();

    /**
     * Starts at construction time, so a new function already has a value for the non-null column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    @Column
    private boolean archive;

    @Column
    private int workSessionId;

    @Column
    private boolean head;

    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FunctionImpl getImplementation() {
        return implementation;
    }

    public void setImplementation(FunctionImpl implementation) {
        this.implementation = implementation;
    }

    public Set<Category> getCategories() {
        return categories;
    }

    public void setCategories(Set<Category> categories) {
        this.categories = categories;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Replaces lastUpdate with whatever DateUtil.touch derives from the current value; archive()
     * relies on this to stamp the archive time.
     */
    public void touch() {
        this.lastUpdate = DateUtil.touch(lastUpdate);
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public int getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(int workSessionId) {
        this.workSessionId = workSessionId;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    /**
     * Order matters here. touch() must run first so the archived name uses the new timestamp, and
     * createArchCode reads name before setName overwrites it. A function named calc ends up as
     * _arch_, then the formatted time, an underscore and calc.
     */
    public void archive() {
        touch();
        setArchive(true);
        setName(createArchCode(getLastUpdate()));
    }

    private String createArchCode(Date timestamp) {
        String timeStr = dateToString(timestamp);
        return createArchCode(name, timeStr);
    }

    /**
     * A null name still formats, giving the text null as the suffix.
     */
    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String dateToString(Date date) {
        // The pattern covers date, time and milliseconds, so two archives of the same name differ
        // unless both fall in the same millisecond.
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    /**
     * Boxed, so a missing region version yields null rather than 0.
     */
    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Function#").append(getId());
        sb.append("[name=").append(name);
        sb.append(", type=").append(type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessid=").append(workSessionId);
        sb.append(head ? ", head" : ", session");
        if (archive) {
            sb.append(", archive");
        }
        // The implementation part appears only when one is set, with its text passed through
        // StrUtil.trunc with a limit of 100.
        if (implementation != null) {
            sb.append(", impl=").append(StrUtil.trunc(implementation.toString(), 100));
        }
        sb.append(']');
        return sb.toString();
    }
}
