/*
 * Holds one user's past global searches in a deque. add pushes onto the head, so the tail holds
 * the entry that was added first, and both getLatestEntryDate and removeLatestEntry act on that
 * tail.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;

class GlobalSearchUserHistory {
    private Deque<HistoricGlobalSearchDto> globalSearchHistory;

    GlobalSearchUserHistory() {
        this.globalSearchHistory = new LinkedList<>();
    }

    Deque<HistoricGlobalSearchDto> getGlobalSearchHistory() {
        return globalSearchHistory;
    }

    void add(HistoricGlobalSearchDto globalSearchDto) {
        globalSearchHistory.addFirst(globalSearchDto);
    }

    int getHistorySize() {
        return globalSearchHistory.size();
    }

    /**
     * Returns null for an empty history; otherwise the search date of the tail entry.
     */
    Date getLatestEntryDate() {
        return globalSearchHistory.isEmpty() ? null : globalSearchHistory.getLast().getSearchDate();
    }

    /**
     * LinkedList.removeLast throws NoSuchElementException when the history is empty.
     */
    void removeLatestEntry() {
        globalSearchHistory.removeLast();
    }

    /**
     * Equality and hash depend only on the deque contents and their order.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        GlobalSearchUserHistory that = (GlobalSearchUserHistory) object;
        return globalSearchHistory.equals(that.globalSearchHistory);
    }

    @Override
    public int hashCode() {
        return globalSearchHistory.hashCode();
    }

    @Override
    public String toString() {
        return "GlobalSearchUserHistory{" +
                "globalSearchHistory=" + globalSearchHistory +
                '}';
    }
}
