/*
 * Persistent work session of a user, holding a status, start, end and expiry dates, a last-update
 * stamp and the list of elements changed in it. Elements are added through addElement, which sets
 * the back-reference and refreshes lastUpdate through touch. They are removed through
 * removeElement, after which orphan removal deletes the detached row. Every find and remove method
 * scans the loaded list linearly and returns the first match or null, matching by element type
 * plus either numeric id or code.
 */
package pl.dormezo.mpp.domain.mp.worksession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.utils.HprDate;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.utils.DateUtil;

@Entity(name = "WorkSession")
public class WorkSessionJPA {

    /**
     * Column length shared by userName and description.
     */
    private static final int NAME_LENGTH = 512;

    private static final String SEQUENCE = "s_worksession_id";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE)
    @SequenceGenerator(name = SEQUENCE, sequenceName = SEQUENCE, allocationSize = 100)
    private Integer id;

    @Column
    @Enumerated(EnumType.STRING)
    private WorkSessionStatus status;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date startDate;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column
    private Date endDate;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column
    private Date expiryDate;

    /**
     * Not nullable, yet a new instance starts with null. It is set through setLastUpdate or touch,
     * and addElement calls touch.
     */
    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate;

    @Column(length = NAME_LENGTH)
    private String userName;

    @Column(length = NAME_LENGTH)
    private String description;

    /**
     * No annotation, so JPA maps it as a basic column by default.
     */
    private boolean remoteSession;

    /**
     * With mappedBy, the element side owns the foreign key, so each element's workSession must be
     * set for the link to be stored. orphanRemoval deletes elements taken out of this list. The
     * list starts empty so the scans work on new instances.
     */
    @OneToMany(mappedBy = "workSession", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<WorkSessionElementJPA> elements = new ArrayList<>();


    public void setId(Integer id) {
        this.id = id;
    }

    public void setStatus(WorkSessionStatus status) {
        this.status = status;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public WorkSessionStatus getStatus() {
        return status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Replaces lastUpdate with whatever DateUtil.touch derives from the current value.
     */
    public void touch() {
        this.lastUpdate = DateUtil.touch(lastUpdate);
    }

    public List<WorkSessionElementJPA> getElements() {
        return elements;
    }

    /**
     * The find and remove methods iterate this list, so it must not be null.
     */
    public void setElements(List<WorkSessionElementJPA> elements) {
        this.elements = elements;
    }

    /**
     * Only the first element with matching type and id is examined. If its operation is not in
     * operations, HyperonRuntimeException is thrown and the list is unchanged; otherwise the
     * element is removed and returned. A null elementId is unboxed in the comparison and throws
     * NullPointerException once an element of the given type is reached.
     */
    public WorkSessionElementJPA removeElement(Integer elementId, MpElementType type, Set<MpOperation> operations) {
        Iterator<WorkSessionElementJPA> it = elements.iterator();
        while (it.hasNext()) {
            WorkSessionElementJPA element = it.next();
            if (element.getType() == type && element.getElementId() == elementId) {
                if (!operations.contains(element.getOperation()))
                    throw new HyperonRuntimeException("operation not matched, allowed: "
                            + operations + ", current:" + element.getOperation());

                it.remove();
                return element;
            }
        }
        return null;
    }

    /**
     * Same search as the overload above, but with no operation check and the parameters in the
     * reverse order.
     */
    public WorkSessionElementJPA removeElement(MpElementType type, int elementId) {
        Iterator<WorkSessionElementJPA> it = elements.iterator();
        while (it.hasNext()) {
            WorkSessionElementJPA element = it.next();
            if (element.getType() == type && element.getElementId() == elementId) {
                it.remove();
                return element;
            }
        }
        return null;
    }

    public boolean isRemoteSession() {
        return remoteSession;
    }

    public void setRemoteSession(boolean remoteSession) {
        this.remoteSession = remoteSession;
    }

    /**
     * Returns the groupId of the first element with this type and code whose groupId is non-null.
     * Matching elements with a null groupId are skipped and the scan continues. StringUtils.equals
     * lets a null code match a null code.
     */
    public Integer findOtherInGroup(MpElementType type, String code) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type && StringUtils.equals(e.getCode(), code)) {
                if (e.getGroupId() != null)
                    return e.getGroupId();
            }
        }
        return null;
    }

    /**
     * First element with this type and code. StringUtils.equals makes two null codes equal.
     */
    public WorkSessionElementJPA findElement(final String code, final MpElementType mpElementType) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == mpElementType && StringUtils.equals(e.getCode(), code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * First element with this type and numeric id.
     */
    public WorkSessionElementJPA findElement(MpElementType type, final int elementId) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type && e.getElementId() == elementId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches type and code, then the region version id. For example, regionVersionId null matches
     * only elements without a region version, and 7 matches only elements whose region version id
     * is 7.
     */
    public WorkSessionElementJPA findElement(MpElementType type, final String code, final Integer regionVersionId) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type && StringUtils.equals(e.getCode(), code)) {
                if (eq(regionVersionId, e.getRegionVersion() == null ? null : e.getRegionVersion().getId()))
                    return e;
            }
        }
        return null;
    }

    /**
     * Null-safe equality where two nulls count as equal.
     */
    private boolean eq(Integer first, Integer second) {
        if (first != null) {
            return second != null && first.equals(second);
        } else {
            return second == null;
        }
    }

    /**
     * Duplicates are not checked. Adding the same type and id twice keeps two entries, and the
     * find and remove methods return the first.
     */
    public void addElement(WorkSessionElementJPA e) {
        elements.add(e);
        e.setWorkSession(this);
        touch();
    }


    @Override
    public String toString() {
        // The element count is guarded against a null list, which setElements allows.
        return "WorkSession[" +
                "id=" + id +
                ", status=" + status +
                ", user=" + userName +
                ", elements=" + (elements != null ? elements.size() : 0) +
                ", last=" + HprDate.formatTimestamp(lastUpdate) +
                ']';
    }
}
