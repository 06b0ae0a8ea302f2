/*
 * Runs one category search on a worker thread and streams its results into a shared queue. run()
 * installs the captured security context, lowercases each search value and hands it to the
 * subclass's search(), which reports every hit through sendFoundEntry. That method queues the hit,
 * counts it, and aborts the run by throwing once the count reaches the limit. run() then closes
 * the job by queueing either a finish entry or an error entry. The finish entry carries the hit
 * count, or the limit when it was reached; the error entry is used when a RuntimeException
 * escapes. Shared matching helpers apply the like-search flag and the configured element filter.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Search job implementing {@link Runnable}, passing its search results
 * to the message queue.
 */
public abstract class GlobalSearchJob implements Runnable {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(GlobalSearchJob.class);

    /**
     * Number of counted hits at which sendFoundEntry aborts the job; the finish entry then reports
     * this value.
     */
    private static final int SEARCH_ENTRY_LIMIT = 1000;

    /**
     * Stamped on every entry this job builds, including the finish and error entries.
     */
    protected int globalSearchJobId;
    protected boolean likeSearch;
    protected boolean stopOnFirstMatch;
    protected boolean considerAllPossiblePerspectives;
    protected CategoryConfiguration categoryConfiguration;
    protected GlobalSearchFacade searchFacade;
    /**
     * May be null; ParameterSearchJob checks for that before filtering, while
     * isThisElementNotFiltered reads it without a check.
     */
    protected BasicConfigurationContainer<GlobalSearchCategory> extraFilters;

    /**
     * Counts found entries to detect when limit exceeded
     */
    private int entryCounter;

    /**
     * Every SearchJob can have one or more search values when executing search.
     */
    private final Set<String> searchValues;

    /**
     * Queue to which found entries and ending entries are added.
     */
    private Queue<GlobalSearchEntry> messageQueue;

    /**
     * Captured by the creator and installed on the running thread at the start of run(), before
     * any facade call.
     */
    private SecurityContext securityContext;

    GlobalSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                    Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext) {
        this.globalSearchJobId = argumentsDto.getGlobalSearchJobId();
        this.likeSearch = argumentsDto.isLikeSearch();
        this.stopOnFirstMatch = argumentsDto.isStopOnFirstMatch();
        this.considerAllPossiblePerspectives = argumentsDto.isConsiderAllPossiblePerspectives();
        this.categoryConfiguration = argumentsDto.getCategoryConfiguration();
        this.extraFilters = argumentsDto.getExtraFilters();
        this.searchFacade = globalSearchFacade;
        this.searchValues = argumentsDto.getSearchValues();

        this.messageQueue = messageQueue;
        this.securityContext = securityContext;
    }

    @Override
    public void run() {
        SecurityHelper.setSecurityContext(securityContext);
        LOGGER.info("searching {} for value:{}", this.getCategory(), searchValues);
        long startTime = System.nanoTime();
        try {
            for (String searchValue : searchValues) {
                // Values are lowercased once here, so the like-search branch of
                // containsSearchValue only lowercases the candidate; e.g. "ABC" becomes "abc" and
                // then matches "xAbCx".
                search(searchValue.toLowerCase());
            }
            // Reached only when every value was searched without hitting the limit, so
            // entryCounter is the real hit count.
            sendFinishJobEntry(entryCounter);
            LOGGER.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries",
                    getCategory(),
                    searchValues,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime),
                    entryCounter);
        } catch (EntryLimitExceededException e) {
            LOGGER.warn("{} job reached entry limit:{}", this.getCategory(), SEARCH_ENTRY_LIMIT);
            // The counter equals the limit at this point, so reporting the constant gives the same
            // number; hits already queued stay in the queue.
            sendFinishJobEntry(SEARCH_ENTRY_LIMIT);
            LOGGER.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries",
                    getCategory(),
                    searchValues,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime),
                    entryCounter);
        } catch (RuntimeException e) {
            LOGGER.error("searching " + this.getCategory() + " for value '" + searchValues + "' ended with unexpected error:",
                    e);
            // Hits queued before the failure stay in the queue; the error entry carries the
            // exception message, which may be null.
            sendErrorEntry(e.getMessage());
        }
    }

    /**
     * All entries should be "found" using this method
     * and added through it to the message queue.
     * This method will also increment counter to limit entries and will prevent
     * from searching too long and loading too many entries.
     */
    void sendFoundEntry(GlobalSearchEntry entry) {
        LOGGER.debug("adding to queue entry:{}", entry);
        messageQueue.add(entry);
        // Category end entries are queued but not counted, so they never move the job towards the
        // limit.
        if (!entry.isCategoryEndJobEntry()) {
            entryCounter++;
        }
        // The check runs after the add, so the entry that reaches the limit is still delivered;
        // e.g. the 1000th counted hit is queued and then the exception unwinds search() back to
        // run().
        if (isFoundEntryLimitExceeded(entryCounter)) {
            throw new EntryLimitExceededException();
        }
    }

    /**
     * Called once per lowercased search value; implementations report hits only through
     * sendFoundEntry and should not catch EntryLimitExceededException, since run() relies on it to
     * stop.
     */
    abstract void search(String searchValue);

    abstract GlobalSearchCategory getCategory();


    /**
     * Null values never match. With like search the lowercased value must contain the
     * already-lowercased search value; otherwise the whole value must equal it ignoring case, so
     * "abc" matches "ABC" but not "abcd".
     */
    boolean containsSearchValue(String value, String searchValue) {
        if (value == null) {
            return false;
        }
        return likeSearch
                ? value.toLowerCase().contains(searchValue)
                : value.equalsIgnoreCase(searchValue);
    }

    /**
     * Counts occurrences for the MATCHES_COUNT info; value must be non-null, which callers ensure
     * by checking containsSearchValue first. Like search counts non-overlapping substrings, so
     * "aaaa" with "aa" gives 2.
     */
    int countMatches(String value, String searchValue) {
        if (likeSearch) {
            return StringUtils.countMatches(value.toLowerCase(), searchValue.toLowerCase());
        } else {
            // Exact search counts whole-word occurrences: the quoted value is wrapped in word
            // boundaries and matched ignoring case, so "ab" in "ab ab-c abc" gives 2, skipping the
            // "ab" inside "abc".
            Matcher matcher = Pattern.compile("\\b" + Pattern.quote(searchValue) + "\\b", Pattern.CASE_INSENSITIVE)
                    .matcher(value);
            int counter = 0;
            while (matcher.find()) {
                counter++;
            }
            return counter;
        }
    }

    /**
     * When no element-filter item is configured, the empty set lets every element through;
     * otherwise an element passes only if it is absent from the filtered-out set.
     */
    boolean isThisElementNotFiltered(Parameterisable element) {
        Set<Parameterisable> filteredOutElements = extraFilters
                .getConfigurationItem(GlobalSearchElementFilterConfigurationItem.class)
                .map(GlobalSearchElementFilterConfigurationItem::getElementsToBeFilteredOut)
                .orElse(Collections.emptySet());
        return !filteredOutElements.contains(element);
    }

    private void sendFinishJobEntry(int foundEntriesCounter) {
        sendEndingEntry(GlobalSearchEntry.getEndJobEntry(globalSearchJobId, getCategory(), foundEntriesCounter));
    }

    private void sendErrorEntry(String errorMessage) {
        sendEndingEntry(GlobalSearchEntry.getErrorJobEntry(globalSearchJobId, getCategory(), errorMessage));
    }

    /**
     * Ending entries bypass the counter and limit check, so closing a job that already hit the
     * limit cannot throw again.
     */
    private void sendEndingEntry(GlobalSearchEntry entry) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("adding to queue ending entry:{}", entry);
        }
        messageQueue.add(entry);
    }

    /**
     * Compares a count against the shared limit; sendFoundEntry calls it after every queued entry.
     */
    public static boolean isFoundEntryLimitExceeded(int foundEntryCounter) {
        return foundEntryCounter == SEARCH_ENTRY_LIMIT;
    }
}
