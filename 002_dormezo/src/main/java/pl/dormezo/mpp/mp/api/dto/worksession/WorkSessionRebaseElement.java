/*
 * Tracks one work session element through a rebase check. The constructor fixes the element's
 * original ids, code, operation, date and type. Setters then record the outcome: a new base id,
 * operation and code, the reason a rebase is not possible, the last operation date and user, and
 * flags for region change, removal in history, duplicated code and invalid collection cardinality.
 * RebaseStatus keeps such instances in its possible and impossible lists.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

/**
 * information about history model for single work session element.
 */
public class WorkSessionRebaseElement {

    /**
     * The id of the work session element record, which is separate from elementId, the id of the
     * element itself.
     */
    private final int wsElementId;

    private final int elementId;

    /**
     * Nullable, unlike newBaseElementId, which is a primitive.
     */
    private final Integer baseElementId;

    private final String code;

    private final Date operationDate;

    private final MpOperation operation;

    private final MpElementType elementType;

    /**
     * A primitive, so it reads 0 until setNewBaseElementId is called.
     */
    private int newBaseElementId;

    private MpOperation newOperation;

    private String newCode;

    /**
     * Free text filled in only by callers; nothing here derives it from the flags.
     */
    private String reasonWhyNotPossible;

    private Date lastOperationDate;

    private String lastOperationUser;

    private boolean regionChange;

    private boolean removedInHistory;

    private boolean duplicatedCode;

    // depends on domain package implementation
    private DomainElementDto tmpHistoryHead;

    /**
     * A plain settable value, 0 by default and not printed by toString.
     */
    private int sid;

    private boolean invalidCollectionCardinality;

    public WorkSessionRebaseElement(int wsElementId, int elementId, Integer baseElementId, String code, Date operationDate,
                                    MpOperation operation, MpElementType elementType) {
        super();
        this.wsElementId = wsElementId;
        this.elementId = elementId;
        this.baseElementId = baseElementId;
        this.code = code;
        this.operationDate = operationDate;
        this.operation = operation;
        this.elementType = elementType;
    }

    public int getNewBaseElementId() {
        return newBaseElementId;
    }

    public void setNewBaseElementId(int newBaseElementId) {
        this.newBaseElementId = newBaseElementId;
    }

    public MpOperation getNewOperation() {
        return newOperation;
    }

    public void setNewOperation(MpOperation newOperation) {
        this.newOperation = newOperation;
    }

    public String getNewCode() {
        return newCode;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public String getReasonWhyNotPossible() {
        return reasonWhyNotPossible;
    }

    public void setReasonWhyNotPossible(String reasonWhyNotPossible) {
        this.reasonWhyNotPossible = reasonWhyNotPossible;
    }

    public Date getLastOperationDate() {
        return lastOperationDate;
    }

    public void setLastOperationDate(Date lastOperationDate) {
        this.lastOperationDate = lastOperationDate;
    }

    public String getLastOperationUser() {
        return lastOperationUser;
    }

    public void setLastOperationUser(String lastOperationUser) {
        this.lastOperationUser = lastOperationUser;
    }

    public boolean isRegionChange() {
        return regionChange;
    }

    public void setRegionChange(boolean regionChange) {
        this.regionChange = regionChange;
    }

    public boolean isRemovedInHistory() {
        return removedInHistory;
    }

    public void setRemovedInHistory(boolean removedInHistory) {
        this.removedInHistory = removedInHistory;
    }

    public boolean isDuplicatedCode() {
        return duplicatedCode;
    }

    public void setDuplicatedCode(boolean duplicatedCode) {
        this.duplicatedCode = duplicatedCode;
    }

    public int getWsElementId() {
        return wsElementId;
    }

    public int getElementId() {
        return elementId;
    }

    public Integer getBaseElementId() {
        return baseElementId;
    }

    public String getCode() {
        return code;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public MpElementType getElementType() {
        return elementType;
    }

    public void setTmpHistoryHead(DomainElementDto tmpHistoryHead) {
        this.tmpHistoryHead = tmpHistoryHead;
    }

    /**
     * A history head is present exactly when setTmpHistoryHead has been given a non-null value.
     */
    public boolean isHistoryHead() {
        return this.tmpHistoryHead != null;
    }

    public void setInvalidCollectionCardinality(boolean invalidCollectionCardinality) {
        this.invalidCollectionCardinality = invalidCollectionCardinality;
    }

    public boolean isInvalidCollectionCardinality() {
        return invalidCollectionCardinality;
    }

    /**
     * Requires a history head: call it only when isHistoryHead is true, because otherwise
     * tmpHistoryHead is null and this throws NullPointerException.
     */
    public int getNewId() {
        return tmpHistoryHead.getId();
    }

    public boolean isStatusSet() {
        // True when a history head, a region change or a removal in history is recorded;
        // duplicatedCode and invalidCollectionCardinality do not count.
        return isHistoryHead() || regionChange || removedInHistory;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    @Override
    public String toString() {
        // Prints the original identity and the new base id, operation and code, but none of the
        // flags, dates, reason, last user or sid.
        StringBuilder msg = new StringBuilder("WorkSessionRebaseElement [");
        msg.append("wsElementId=").append(this.wsElementId);
        msg.append(", elementType=").append(this.elementType);
        msg.append(", operation=").append(operation);
        msg.append(", code=").append(this.code);
        msg.append(", elementId=").append(this.elementId);
        msg.append(", baseElementId=").append(this.baseElementId);
        msg.append(", newBaseElementId=").append(this.newBaseElementId);
        msg.append(", newOperation=").append(this.newOperation);
        msg.append(", newCode=").append(this.newCode);
        msg.append("]");
        return msg.toString();
    }
}
