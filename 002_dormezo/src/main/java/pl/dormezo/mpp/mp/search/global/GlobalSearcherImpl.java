/*
 * Turns a search configuration into one search job per included category. All jobs write into a
 * fresh unbounded queue and run beside a single GlobalSearchConsumer on a dedicated fixed pool
 * sized jobs plus one. The consumer is told the job count so it knows how many end or error
 * entries to wait for. Its future is what the caller receives. Each job gets the security context
 * read on the calling thread when the job is created.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.job.ContextSearchJob;
import pl.dormezo.mpp.mp.search.global.job.DomainSearchJob;
import pl.dormezo.mpp.mp.search.global.job.FunctionSearchJob;
import pl.dormezo.mpp.mp.search.global.job.GlobalSearchJob;
import pl.dormezo.mpp.mp.search.global.job.ParameterMatrixSearchJob;
import pl.dormezo.mpp.mp.search.global.job.ParameterSearchJob;
import pl.dormezo.mpp.mp.search.global.job.SearchJobArgumentsDto;

@Service
public class GlobalSearcherImpl implements GlobalSearcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearcherImpl.class);

    private final GlobalSearchFacade searchFacade;

    @Autowired
    public GlobalSearcherImpl(GlobalSearchFacade searchFacade) {
        this.searchFacade = searchFacade;
    }


    @Override
    public Future<Void> search(int globalSearchJobId,
                               GlobalSearchConfiguration globalSearchConfiguration,
                               GlobalSearchListener listener) {
        // singletonList is immutable, which is enough because the consumer only iterates the
        // listeners.
        return search(globalSearchJobId, globalSearchConfiguration, Collections.singletonList(listener));
    }

    @Override
    public Future<Void> search(int globalSearchJobId,
                               GlobalSearchConfiguration globalSearchConfiguration,
                               Collection<GlobalSearchListener> listeners) {
        LOGGER.info("starting global search with id {} for configuration {}", globalSearchJobId, globalSearchConfiguration);
        BlockingQueue<GlobalSearchEntry> messageQueue = new LinkedBlockingQueue<>();
        List<GlobalSearchJob> searchJobs = createSearchJobsFromConfiguration(globalSearchJobId, globalSearchConfiguration, messageQueue);
        // With no included category no pool is made, no listener is called, not even
        // globalSearchEnded, and the future is already done.
        if (searchJobs.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        int searchJobCount = searchJobs.size();
        // Example: three included categories give 3 jobs and a pool of 4 threads, with the
        // consumer waiting for 3 end or error entries. One thread per task means the consumer
        // blocking on take never holds a thread a job needs.
        int consumerJobCount = searchJobCount + 1;

        ExecutorService pool = createExecutorService(consumerJobCount);

        try {
            // The consumer is submitted first. submit with a null result gives a Future<Void> that
            // completes when run returns, including the early return on interruption.
            Future<Void> future = pool.submit(new GlobalSearchConsumer(messageQueue, listeners, searchJobCount), null);
            // The jobs' own futures are discarded; their end or error entries in the queue are the
            // only completion signal the consumer sees.
            searchJobs.forEach(pool::submit);
            LOGGER.info("jobs for global search with id {} submitted for execution", globalSearchJobId);
            return future;
        } finally {
            // already submitted tasks keep running; the pool only stops accepting new ones
            pool.shutdown();
        }
    }

    private ExecutorService createExecutorService(int size) {
        return Executors.newFixedThreadPool(size, new ThreadFactory() {
            // The counter belongs to this one pool, so thread names start again at Global-Search-1
            // for each search.
            private AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, String.format("%s-%d", "Global-Search", counter.getAndIncrement()));
            }
        });
    }

    private List<GlobalSearchJob> createSearchJobsFromConfiguration(int globalSearchJobId,
                                                                    GlobalSearchConfiguration globalSearchConfiguration,
                                                                    BlockingQueue<GlobalSearchEntry> messageQueue) {
        List<GlobalSearchJob> searchJobs = new ArrayList<>();
        // Categories are visited in enum declaration order, so the job list follows that order.
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            if (globalSearchConfiguration.isIncludedInSearch(category)) {
                CategoryConfiguration categoryConfiguration = globalSearchConfiguration.getCategoryConfiguration(category);
                LOGGER.debug("adding global search in {} for elements:{}", category, categoryConfiguration);
                // The shared settings are the same for every job; only the category configuration
                // and extra filters differ per category.
                SearchJobArgumentsDto argumentsDto = new SearchJobArgumentsDto(globalSearchJobId,
                        categoryConfiguration,
                        globalSearchConfiguration.isLikeSearch(),
                        globalSearchConfiguration.isBreakOnFirstMatch(),
                        globalSearchConfiguration.isConsiderAllPossiblePerspectives(),
                        globalSearchConfiguration.getSearchValues(),
                        globalSearchConfiguration.getExtraFilters(category));
                searchJobs.add(createSearchJob(argumentsDto, messageQueue, category));
            } else {
                LOGGER.debug("skipping global search in {}", category);
            }
        }
        return searchJobs;
    }

    private GlobalSearchJob createSearchJob(SearchJobArgumentsDto argumentsDto,
                                            BlockingQueue<GlobalSearchEntry> messageQueue,
                                            GlobalSearchCategory category) {
        switch (category) {
            case PARAMETER:
                // SecurityHelper.getSecurityContext runs on the calling thread, which lets each
                // job carry the caller's context onto its pool thread.
                return new ParameterSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
            case PARAMETER_MATRIX:
                return new ParameterMatrixSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
            case CONTEXT:
                return new ContextSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
            case DOMAIN:
                return new DomainSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
            case FUNCTION:
                return new FunctionSearchJob(argumentsDto, searchFacade, messageQueue, SecurityHelper.getSecurityContext());
            default:
                // Throwing here aborts the search before any pool is created or any task is
                // submitted.
                throw new UnsupportedOperationException();
        }
    }
}
