/*
 * Wraps the rows found by a criteria search in a read-only list and derives their ids and count
 * from it.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;

/**
 * The matrix rows of one parameter that matched a {@code ParameterEntrySearchCriteria}.
 */
public class ParameterEntrySearchResult {

    private final List<ParameterEntry> entries;

    public ParameterEntrySearchResult(List<ParameterEntry> entries) {
        // The list is copied and then wrapped, so later changes to the caller's list do not show
        // and callers cannot modify the entries list.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<ParameterEntry> getEntries() {
        return entries;
    }

    /**
     * @return the ids of the matched rows, in the order found
     */
    public List<Integer> getIds() {
        // Builds a new list on every call, keeping duplicates and the found order.
        List<Integer> ids = new ArrayList<>(entries.size());
        for (ParameterEntry entry : entries) {
            ids.add(entry.getId());
        }
        return ids;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
