/*
 * Carries one history row for a work session element: who changed it, when, with which operation
 * and session status, and in which region and version. The constructor fills the core fields and
 * picks the date to show from the status. The element code, archive flag and digest are left for
 * their setters.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Date;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

/**
 * Information about work session element dto.
 */
public class WorkSessionElementHistoryDto {
    /**
     * Each constant equals the name of a property exposed by a getter below, so other code can
     * refer to these properties by name; element id, element code and archive have no constant.
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_AUTHOR = "author";
    public static final String PROPERTY_WHEN = "when";
    public static final String PROPERTY_OPERATION = "operation";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_REGION = "regionAndVersionNumber";
    public static final String PROPERTY_DIGEST = "digest";

    private int id;
    private String author;
    private Date when;
    private MpOperation operation;
    private WorkSessionStatus status;
    private int elementId;
    private String elementCode;
    private String regionAndVersionNumber;

    /**
     * Defaults to false and is set only through setArchive.
     */
    private boolean archive;
    /**
     * Stays null until setDigest is called, because the constructor does not take it.
     */
    private String digest;

    public WorkSessionElementHistoryDto(int id, String author, WorkSessionStatus status,
                                        Date when, MpOperation operation, int elementId,
                                        String regionAndVersionNumber, Date publishDate) {

        this.id = id;
        this.author = author;
        // A published session shows its publish date: with status PUBLISHED, when=W and
        // publishDate=P, this stores P. Any other status stores W and ignores publishDate.
        this.when = status == WorkSessionStatus.PUBLISHED ? publishDate : when;
        this.status = status;
        this.elementId = elementId;
        // elementCode is not a constructor argument, so it stays null until setElementCode is
        // called.
        this.regionAndVersionNumber = regionAndVersionNumber;
        this.operation = operation;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public void setOperation(MpOperation operation) {
        this.operation = operation;
    }

    public void setStatus(WorkSessionStatus status) {
        this.status = status;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setRegionAndVersionNumber(String regionAndVersionNumber) {
        this.regionAndVersionNumber = regionAndVersionNumber;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public Date getWhen() {
        return when;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public WorkSessionStatus getStatus() {
        return status;
    }

    public int getElementId() {
        return elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public String getRegionAndVersionNumber() {
        return regionAndVersionNumber;
    }

    public boolean isArchive() {
        return archive;
    }

    public String getDigest() {
        return digest;
    }
}
