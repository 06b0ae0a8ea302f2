/*
 * Date comparison for change detection: two nulls count as the same, otherwise the instants are
 * compared.
 */
package pl.dormezo.mpp.mp.service.util;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Comparisons used to tell whether something changed in the meantime, e.g. whether another work
 * session was published while a publish was being prepared.
 */
@Component
public class DiffUtil {

    /**
     * @return true when both dates are null or both denote the same instant
     */
    public boolean isSameDate(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Compares epoch milliseconds rather than calling equals, so Date subclasses holding the
        // same instant count as equal.
        return first.getTime() == second.getTime();
    }
}
