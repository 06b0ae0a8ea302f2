/*
 * Holds one user's work session: its id, start and end dates, status, owner, description, remote
 * flag and the list of changed elements. The constructors chain down to the six-argument one,
 * which copies the dates. Elements are copied in through setElements or added one at a time. The
 * find methods scan that list in order and return the first match or every match.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.tordetra.engine.util.Printer;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

/**
 * <p>
 * work session, which contains list of changes made by user
 * e.g. user creates a lot of parameters and save it in work session
 * before save him/her can also change something etc.
 */
public class WorkSession {

    private int id;

    private Date startDate;

    private Date endDate;

    private WorkSessionStatus status;

    private String userName;

    private String description;

    private boolean remote;

    /**
     * Never null. setElements replaces its contents in place rather than swapping the list, and
     * getElements returns this same list, so changes made through the returned list alter the
     * session.
     */
    private List<WorkSessionElement> elements = new ArrayList<WorkSessionElement>();

    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName,
                       String description, List<WorkSessionElement> elements) {
        // This path sets remote to false, and it copies the given elements only after the base
        // fields are set.
        this(id, startDate, endDate, status, userName, description, false);
        setElements(elements);
    }

    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName,
                       String description, boolean remote) {
        this(id, startDate, endDate, status, userName, remote);
        // description is assigned only here, so sessions built with the five- or six-argument
        // constructors keep a null description.
        this.description = description;
    }

    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName) {
        this(id, startDate, endDate, status, userName, false);
    }

    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, boolean remote) {
        this.id = id;
        // A start date is required, and a null one fails here; a null end date is kept as null.
        this.startDate = new Date(startDate.getTime());
        this.endDate = endDate != null ? new Date(endDate.getTime()) : null;
        this.status = status;
        this.userName = userName;
        this.remote = remote;
    }

    public void setElements(List<WorkSessionElement> elements) {
        // Clearing first means a null argument empties the session instead of being ignored.
        this.elements.clear();
        if (elements != null) {
            this.elements.addAll(elements);
        }
    }

    public void addElement(WorkSessionElement element) {
        elements.add(element);
    }

    /**
     * Returns the first element that matches both type and element id, or null when none does.
     */
    public WorkSessionElement findElement(MpElementType type, int elementId) {
        for (WorkSessionElement e : elements) {
            if (e.getElementType() == type && e.getElementId() == elementId) {
                return e;
            }
        }
        return null;
    }

    public WorkSessionElement findElement(MpElementType type, String code, Integer regionVersionId) {
        for (WorkSessionElement e : elements) {
            if (e.getElementType() == type && e.getElementCode().equals(code)) {
                // Objects.equals lets a null regionVersionId match only elements whose region
                // version is also null.
                if (Objects.equals(e.getRegionVersionId(), regionVersionId)) {
                    return e;
                }
            }
        }
        return null;
    }

    public List<WorkSessionElement> findElements(MpElementType type, MpOperation operation, String code) {
        List<WorkSessionElement> result = new ArrayList<>();
        for (WorkSessionElement e : elements) {
            // A null filter acts as a wildcard: findElements(PARAMETER, null, null) returns every
            // parameter element, and passing null for all three returns the whole list copied into
            // a new one.
            if (eqType(type, e) && eqOperation(operation, e) && eqCode(code, e)) {
                result.add(e);
            }
        }
        return result;
    }

    private boolean eqType(MpElementType type, WorkSessionElement e) {
        return type == null || type == e.getElementType();
    }

    private boolean eqOperation(MpOperation operation, WorkSessionElement e) {
        return operation == null || operation == e.getOperation();
    }

    private boolean eqCode(String code, WorkSessionElement e) {
        return code == null || code.equals(e.getElementCode());
    }

    public int size() {
        return this.elements.size();
    }

    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.toString());
        // After the toString summary, appends the elements as rendered by Printer.print under the
        // "work session elements" label.
        sb.append(Printer.print(elements, "work session elements"));
        return sb.toString();
    }

    public int getId() {
        return this.id;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public WorkSessionStatus getStatus() {
        return this.status;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isRemote() {
        return this.remote;
    }

    public List<WorkSessionElement> getElements() {
        return this.elements;
    }

    @Override
    public String toString() {
        // Leaves out the description, the remote flag and the elements; print adds the elements.
        return "WorkSession(id=" + this.getId() + ", startDate=" + this.getStartDate() + ", endDate=" + this.getEndDate() + ", status=" + this.getStatus() + ", userName=" + this.getUserName() + ")";
    }
}
