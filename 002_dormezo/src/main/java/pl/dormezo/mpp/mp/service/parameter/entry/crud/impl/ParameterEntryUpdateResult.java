/*
 * Holds the changed row ids as a read-only view; the count is simply the size of that list.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import java.util.Collections;
import java.util.List;

/**
 * The rows an update changed, by id.
 */
public class ParameterEntryUpdateResult {

    private final List<Integer> updatedEntryIds;

    public ParameterEntryUpdateResult(List<Integer> updatedEntryIds) {
        // unmodifiableList wraps rather than copies, so later changes to the caller's list still
        // show through this view.
        this.updatedEntryIds = Collections.unmodifiableList(updatedEntryIds);
    }

    public List<Integer> getUpdatedEntryIds() {
        return updatedEntryIds;
    }

    public int getUpdatedCount() {
        return updatedEntryIds.size();
    }
}
