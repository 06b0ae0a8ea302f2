/*
 * Collects every entry a global search reports into an in-memory list and ignores all other
 * callbacks, including errors and category limits. A caller reads the accumulated hits with
 * getFoundEntries once the search has finished.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public class SnapshotImportGlobalSearcherListener implements GlobalSearchListener {

    private final List<GlobalSearchEntry> foundEntries = new ArrayList<>();

    @Override
    public void entryFound(GlobalSearchEntry entry) {
        foundEntries.add(entry);
    }

    @Override
    public void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int entriesFound) {}

    @Override
    public void globalSearchEnded(int globalSearchJobId) {}

    @Override
    public void globalSearchError(String errorMessage) {}

    @Override
    public void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {}

    @Override
    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {}

    /**
     * Returns the internal list itself rather than a copy, so entries added later by entryFound
     * remain visible through it.
     */
    public List<GlobalSearchEntry> getFoundEntries() {
        return foundEntries;
    }
}
