/*
 * Keeps global search history in memory per user name, with one cap on the total entry count
 * across all users. addToHistory creates a user's history on first use, appends, then trims;
 * getHistoricEntries returns a user's history. Trimming removes one entry at a time from the user
 * picked by history dates until the total is within the limit.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;

@Component
class GlobalSearchHistory {
    /**
     * The limit applies to the sum over all users, not per user; it is 60 when the property is
     * absent.
     */
    @Value("${mpp.global.search.global.history.limit:60}")
    private int GLOBAL_HISTORY_LIMIT;

    private Map<String, GlobalSearchUserHistory> userNameToSearchHistoryMapping;

    GlobalSearchHistory() {
        this.userNameToSearchHistoryMapping = new ConcurrentHashMap<>();
    }

    void addToHistory(String userName, HistoricGlobalSearchDto globalSearchDto) {
        if (!userNameToSearchHistoryMapping.containsKey(userName)) {
            userNameToSearchHistoryMapping.put(userName, new GlobalSearchUserHistory());
        }
        GlobalSearchUserHistory userHistory = userNameToSearchHistoryMapping.get(userName);
        userHistory.add(globalSearchDto);
        checkHistoryLimit();
    }

    private void checkHistoryLimit() {
        int historySize = getCurrentHistorySize();
        // The total is counted once and decremented per removal, e.g. limit 60 and total 61
        // removes exactly one entry.
        while (historySize > GLOBAL_HISTORY_LIMIT) {
            removeOldestEntry();
            --historySize;
        }
    }

    private int getCurrentHistorySize() {
        int counter = 0;
        for (Map.Entry<String, GlobalSearchUserHistory> entry : userNameToSearchHistoryMapping.entrySet()) {
            counter += entry.getValue().getHistorySize();
        }
        return counter;
    }

    private void removeOldestEntry() {
        // Picks the user whose getLatestEntryDate is earliest, starting from the first user
        // iterated, then calls removeLatestEntry on that user's history.
        Date latestDate = null;
        String userNameWithLatestHistoryEntry = null;
        for (Map.Entry<String, GlobalSearchUserHistory> entry : userNameToSearchHistoryMapping.entrySet()) {
            Date latestUserHistoryDate = entry.getValue().getLatestEntryDate();
            if (latestDate == null) {
                latestDate = latestUserHistoryDate;
                userNameWithLatestHistoryEntry = entry.getKey();
            } else if (latestUserHistoryDate != null && latestUserHistoryDate.before(latestDate)) {
                latestDate = latestUserHistoryDate;
                userNameWithLatestHistoryEntry = entry.getKey();
            }
        }
        userNameToSearchHistoryMapping.get(userNameWithLatestHistoryEntry).removeLatestEntry();
    }

    Collection<HistoricGlobalSearchDto> getHistoricEntries(String userName) {
        // An unknown user is registered with an empty history and gets an empty list.
        if (!userNameToSearchHistoryMapping.containsKey(userName)) {
            userNameToSearchHistoryMapping.put(userName, new GlobalSearchUserHistory());
            return Collections.emptyList();
        }
        return userNameToSearchHistoryMapping.get(userName).getGlobalSearchHistory();
    }
}
