/*
 * A mutable record of one change inside a work session: which element, of what type, under which
 * operation, with its dates, region data and optional base and group ids. Each field is set
 * through its own setter after construction with no arguments. WorkSession filters these records
 * by type, operation, code, element id and regionVersionId.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Date;

/**
 * info for single element in work session
 */
public class WorkSessionElement {
    private int id;

    private int sessionId;

    private Date createDate;

    private Date operationDate;

    private MpElementType elementType;

    private MpOperation operation;

    private String elementCode;

    /**
     * This is a primitive, so it reads 0 until set; WorkSession.findElement(type, elementId)
     * compares it directly with ==.
     */
    private int elementId;

    /**
     * May be null; WorkSession compares it with Objects.equals, so two nulls count as equal.
     */
    private Integer regionVersionId;

    private String region;

    /**
     * Unlike elementId this can be null, and toString then prints "null".
     */
    private Integer baseElementId;

    /**
     * Also nullable; it appears in toString but no lookup in WorkSession uses it.
     */
    private Integer groupId;

    @Override
    public String toString() {
        // The 128 is only an initial capacity. The output leaves out createDate and region, and
        // reads like "WSE[PARAMETER/CREATE, wse.id=3, elemId=10, ...]".
        StringBuilder sb = new StringBuilder(128);
        sb.append("WSE[");
        sb.append(elementType).append('/').append(operation);
        sb.append(", wse.id=").append(id);
        sb.append(", elemId=").append(elementId);
        sb.append(", elemCode=").append(elementCode);
        sb.append(", baseElemId=").append(baseElementId);
        sb.append(", groupId=").append(groupId);
        sb.append(", sid=").append(sessionId);
        sb.append(", opDt=").append(operationDate);
        sb.append(", rv=").append(regionVersionId);
        sb.append(']');
        return sb.toString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setOperationDate(Date operationDate) {
        this.operationDate = operationDate;
    }

    public void setElementType(MpElementType elementType) {
        this.elementType = elementType;
    }

    public void setOperation(MpOperation operation) {
        this.operation = operation;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setRegionVersionId(Integer regionVersionId) {
        this.regionVersionId = regionVersionId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setBaseElementId(Integer baseElementId) {
        this.baseElementId = baseElementId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public MpElementType getElementType() {
        return elementType;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public String getElementCode() {
        return elementCode;
    }

    public int getElementId() {
        return elementId;
    }

    public Integer getRegionVersionId() {
        return regionVersionId;
    }

    public String getRegion() {
        return region;
    }

    public Integer getBaseElementId() {
        return baseElementId;
    }

    public Integer getGroupId() {
        return groupId;
    }
}
