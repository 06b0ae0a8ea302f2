/*
 * Callbacks through which the consumer reports each found entry, each category's completion, limit
 * or error, and the end or failure of a whole search, all called from the consumer's run method.
 */
package pl.dormezo.mpp.mp.search.global;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public interface GlobalSearchListener {

    void entryFound(GlobalSearchEntry entry);

    void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int foundEntries);

    void globalSearchEnded(int globalSearchJobId);

    void globalSearchError(String errorMessage);

    void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage);

    void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit);
}
