/*
 * Persistent record of one element touched within a work session: which element (type, numeric id,
 * code), which operation was applied to it, when, and optionally in which region version. Each row
 * belongs to one WorkSessionJPA through a mandatory lazy many-to-one link, which
 * WorkSessionJPA.addElement sets. The lookup and removal methods of WorkSessionJPA match rows by
 * type plus elementId or code. groupId is indexed so that rows of one group can be queried
 * together.
 */
package pl.dormezo.mpp.domain.mp.worksession;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

@Entity(name = "WorkSessionElement")
@Table(indexes = {
        @Index(name = "ELEMENT_BY_GROUP", columnList = "groupId", unique = false)
})
public class WorkSessionElementJPA {

    // One name serves both as the generator name and as the database sequence name.
    private static final String SEQUENCE = "s_worksession_elem_id";

    // With allocationSize 100 the provider takes ids from the sequence in blocks of 100, so ids
    // are unique but may have gaps.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQUENCE)
    @SequenceGenerator(name = SEQUENCE, sequenceName = SEQUENCE, allocationSize = 100)
    private Integer id;

    // Required owner that the constructors do not set, so it must be assigned through
    // WorkSessionJPA.addElement or setWorkSession before the row is persisted.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private WorkSessionJPA workSession;

    @Column
    private String code;

    // Primitive, so it defaults to 0 when not set. WorkSessionJPA matches on it together with
    // type.
    @Column
    private int elementId;

    @Column
    @Enumerated(EnumType.STRING)
    private MpElementType type;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date createDate;

    @Temporal(value = TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date operationDate;

    @Column
    @Enumerated(EnumType.STRING)
    private MpOperation operation;

    // Optional link stored in column regionversionid_id. WorkSessionJPA.findElement with a region
    // version id treats a null link as matching only a null id.
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "regionversionid_id")
    private RegionVersion regionVersion;

    @Column
    private Integer baseElementId;

    // Nullable. WorkSessionJPA.findOtherInGroup skips rows where this is null.
    @Column
    private Integer groupId;


    // No-argument constructor for JPA. It leaves the not-null date columns unset.
    public WorkSessionElementJPA() {
    }

    // createDate and operationDate come from two separate new Date() calls, so they can differ by
    // a millisecond. baseElementId and groupId stay null, and the owning session must be attached
    // afterwards.
    public WorkSessionElementJPA(String code, int elementId, MpElementType type, MpOperation operation, RegionVersion regionVersion) {
        this.code = code;
        this.elementId = elementId;
        this.type = type;
        this.operation = operation;
        this.createDate = new Date();
        this.operationDate = new Date();
        this.regionVersion = regionVersion;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public WorkSessionJPA getWorkSession() {
        return workSession;
    }

    public void setWorkSession(WorkSessionJPA workSession) {
        this.workSession = workSession;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public MpElementType getType() {
        return type;
    }

    public void setType(MpElementType type) {
        this.type = type;
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public void setOperationDate(Date operationDate) {
        this.operationDate = operationDate;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public void setOperation(MpOperation operation) {
        this.operation = operation;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    public Integer getBaseElementId() {
        return baseElementId;
    }

    public void setBaseElementId(Integer baseElementId) {
        this.baseElementId = baseElementId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }


    @Override
    public String toString() {
        // The output omits id, the owning session and createDate.
        final StringBuilder sb = new StringBuilder();
        sb.append("WorkSessionElement[");
        sb.append(type).append('/').append(operation);
        sb.append(", code=").append(code);
        sb.append(", elementId=").append(elementId);
        sb.append(", opDate=").append(operationDate);
        sb.append(", groupId=").append(groupId);
        sb.append(", rv=").append(regionVersion);
        sb.append(", baseElementId=").append(baseElementId);
        sb.append(']');
        return sb.toString();
    }
}
