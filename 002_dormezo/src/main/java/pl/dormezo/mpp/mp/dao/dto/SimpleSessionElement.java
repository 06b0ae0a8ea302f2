/*
 * Carries one element of a work session as a mutable record: session id, element code, id and
 * type, the operation, and an rvid. The constructor sets only these six values, so user and
 * publication date stay null until set. They can be added later through withUser and
 * withPublicationDate, which change this instance and return it so calls can be chained. Plain
 * setters let code change the six constructor values after creation. toString prints only the six
 * constructor values, so user and publication date never appear in log output.
 */
package pl.dormezo.mpp.mp.dao.dto;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

public class SimpleSessionElement {
    private int sid;
    private MpElementType elementType;
    private MpOperation operation;
    private String elementCode;
    private int elementId;
    private int rvid;
    private String user;
    private Date publicationDate;

    public SimpleSessionElement(int sid, String elementCode, int elementId, MpElementType elementType, MpOperation operation, int rvid) {
        this.sid = sid;
        this.elementCode = elementCode;
        this.elementId = elementId;
        this.elementType = elementType;
        this.operation = operation;
        this.rvid = rvid;
    }

    /**
     * Sets the user on this same instance instead of a copy, so any caller holding a reference
     * sees the change.
     */
    public SimpleSessionElement withUser(String user) {
        this.user = user;
        return this;
    }

    public SimpleSessionElement withPublicationDate(Date date) {
        this.publicationDate = date;
        return this;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setElementType(MpElementType elementType) {
        this.elementType = elementType;
    }

    public void setOperation(MpOperation operation) {
        this.operation = operation;
    }

    public void setRvid(int rvid) {
        this.rvid = rvid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSid() {
        return sid;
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

    public int getRvid() {
        return rvid;
    }

    public String getUser() {
        return user;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    /**
     * Leaves out user and publicationDate, so two elements that differ only in those fields print
     * the same.
     */
    @Override
    public String toString() {
        return "SimpleSessionElement(sid=" + getSid() + ", elementType=" + getElementType() + ", operation=" + getOperation() + ", elementCode=" + getElementCode() + ", elementId=" + getElementId() + ", rvid=" + getRvid() + ")";
    }
}
