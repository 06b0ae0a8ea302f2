/*
 * Sorts work session rebase elements into two lists, those that can be rebased and those that
 * cannot. It reports the rebase as possible only when the second list is empty.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * informations for possibility of rebasing.
 *
 */
public class RebaseStatus {

    private List<WorkSessionRebaseElement> possibleToRebase = new ArrayList<WorkSessionRebaseElement>();

    private List<WorkSessionRebaseElement> impossibleToRebase = new ArrayList<WorkSessionRebaseElement>();

    /**
     * A status with nothing added to either list counts as possible.
     */
    public boolean isRebasePossible() {
        return impossibleToRebase.isEmpty();
    }

    public boolean isRebaseNotPossible() {
        return !isRebasePossible();
    }

    public void addPossibleElement(WorkSessionRebaseElement element) {
        possibleToRebase.add(element);
    }

    public void addImpossibleElement(WorkSessionRebaseElement element) {
        impossibleToRebase.add(element);
    }

    /**
     * Returns a read-only view, so later add calls show through it but callers cannot change the
     * list.
     */
    public List<WorkSessionRebaseElement> getElementsToRebase() {
        return Collections.unmodifiableList(possibleToRebase);
    }

    public List<WorkSessionRebaseElement> getElementsNotToRebase() {
        return Collections.unmodifiableList(impossibleToRebase);
    }
}
