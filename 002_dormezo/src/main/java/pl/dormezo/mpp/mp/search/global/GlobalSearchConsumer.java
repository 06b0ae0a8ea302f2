/*
 * Drains a shared blocking queue of search entries written by the category search jobs and passes
 * each entry to every listener. Control entries become per-category end, limit or error events
 * instead. The consumer is built with the number of producing jobs, and each end or error entry
 * lowers that count. When the count reaches zero, a global end event is sent and the loop stops.
 * Interruption while waiting ends the loop early with a global error event instead. Regular
 * entries are counted, and their total and the elapsed time are logged on normal exit.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.job.GlobalSearchJob;

public class GlobalSearchConsumer implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearchConsumer.class);

    private final BlockingQueue<GlobalSearchEntry> messageQueue;
    private Collection<GlobalSearchListener> listeners;
    /**
     * Number of producing jobs that have not yet sent an end or error entry; reaching zero is the
     * only normal way out of run.
     */
    private AtomicInteger jobCount;

    public GlobalSearchConsumer(BlockingQueue<GlobalSearchEntry> messageQueue,
                                Collection<GlobalSearchListener> listeners,
                                int jobCount) {
        this.messageQueue = messageQueue;
        this.jobCount = new AtomicInteger(jobCount);
        this.listeners = listeners;
    }

    @Override
    public void run() {
        LOGGER.info("starting global search consumer, jobsCount:{}", jobCount);
        // Read once before the loop, so the per-entry debug log on the busy path skips the level
        // check for every regular entry.
        boolean debugEnabled = LOGGER.isDebugEnabled();
        long startTime = System.nanoTime();
        long entryCounter = 0;
        while (true) {
            try {
                // Blocks until a producer puts an entry. The loop ends only when every job has
                // sent an end or error entry, or when the thread is interrupted.
                GlobalSearchEntry entry = messageQueue.take();
                if (entry.isCategoryEndJobEntry()) {
                    LOGGER.debug("received end job entry:{}", entry);
                    resolveEndJobEntry(entry);
                    // With 3 jobs, two end entries and one error entry in any order take the count
                    // 3, 2, 1, 0. The last of them sends globalSearchEnded with its own job id.
                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break;
                    }
                } else if (entry.isCategoryErrorJobEntry()) {
                    LOGGER.debug("received job error entry:{}", entry);
                    // A failed category still counts as a finished job, so one failing category
                    // does not keep the consumer waiting on the others.
                    sendCategoryErrorEvent(entry.getGlobalSearchJobId(), entry.getCategory(), getJobErrorMessage(entry));
                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break;
                    }
                } else {
                    if (debugEnabled) {
                        LOGGER.debug("received entry:{}", entry);
                    }
                    entryCounter++;
                    sendToListeners(entry);
                }
            } catch (InterruptedException e) {
                LOGGER.error("", e);
                sendErrorEvent(e.getMessage());
                // Restores the interrupt flag cleared by take. The early return skips the summary
                // log and sends no globalSearchEnded, only globalSearchError.
                Thread.currentThread().interrupt();
                LOGGER.info("ending global search consumer");
                return;
            }
            LOGGER.info("ending global search consumer");
        }

        LOGGER.info("global search ended, time:{} milliseconds, found:{} entries",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime),
                entryCounter);
    }

    private void resolveEndJobEntry(GlobalSearchEntry entry) {
        // The count is read from the end entry and cast to Integer, then unboxed into the int
        // event parameters. GlobalSearchJob's static check decides whether listeners get a
        // limit-reached event or a normal category end.
        Integer foundEntriesCount = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.FOUND_ENTRIES_COUNT);
        if (GlobalSearchJob.isFoundEntryLimitExceeded(foundEntriesCount)) {
            sendEntryLimitExceededEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        } else {
            sendEndingCategoryJobEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        }
    }

    private String getJobErrorMessage(GlobalSearchEntry entry) {
        // Uses the ERROR text carried by the entry when present; otherwise it builds a generic
        // message naming the category.
        return entry.containsAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR) ?
                (String) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR) :
                String.format("category %s ended with unexpected error", entry.getCategory());
    }

    /**
     * Listeners are called one after another on the consumer thread. An unchecked exception from a
     * listener is not caught here and leaves run.
     */
    private void sendToListeners(GlobalSearchEntry entry) {
        for (GlobalSearchListener listener : listeners) {
            listener.entryFound(entry);
        }
    }

    private void sendEndingCategoryJobEvent(int globalSearchJobId, GlobalSearchCategory category, int foundEntries) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchEnded(globalSearchJobId, category, foundEntries);
        }
    }

    private void sendEndingJobEvent(int globalSearchJobId) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchEnded(globalSearchJobId);
        }
    }

    private void sendErrorEvent(String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchError(errorMessage);
        }
    }

    private void sendCategoryErrorEvent(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchError(globalSearchJobId, category, errorMessage);
        }
    }

    private void sendEntryLimitExceededEvent(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchReachedLimit(globalSearchJobId, category, limit);
        }
    }
}
