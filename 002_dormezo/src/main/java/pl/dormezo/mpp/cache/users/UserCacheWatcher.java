/*
 * Polls the users table's latest update time on a fixed schedule and clears the whole
 * UsersCacheManager map once that time moves forward. Polling does nothing until start() is
 * called. Each poll runs while holding MppLock.LOCK. A runtime failure is logged, and the
 * scheduler thread then pauses for thirty seconds before the next poll can run.
 */
package pl.dormezo.mpp.cache.users;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.types.date.SimpleDateFormatPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.MppLock;

/**
 * User cache refresh logic.
 * Periodically reads the last update timestamp of users and invalidates the user cache when it has advanced.
 */
@Service
public class UserCacheWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserCacheWatcher.class);

    // concurrency start control
    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 4;
    private static final int ERROR_RECOVERY_SEC = 30;

    private final UserJdbcDao cacheDao;

    private final UsersCacheManager cacheManager;

    /** Timestamp of last cache update. */
    private Date timestamp;

    /**
     * Volatile because start() and stop() are called from other threads than the scheduler thread
     * that reads it.
     */
    private volatile boolean enabled;

    @Autowired
    public UserCacheWatcher(UserJdbcDao cacheDao, UsersCacheManager cacheManager) {
        this.cacheDao = cacheDao;
        this.cacheManager = cacheManager;
    }

    /**
     * With fixedDelay the next run is timed from the end of the previous one, so the error sleep
     * also pushes back the next poll.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            synchronized (MppLock.LOCK) {
                doWatch();
            }
        }
        catch (RuntimeException e) {
            LOGGER.error("user cache watcher failed but will retry", e);
            sleep();
            LOGGER.trace("user cache watcher reactivated after error pause");
        }
    }

    public void start() {
        enabled = true;
        LOGGER.trace("user watcher started with timestamp: {}", timestamp);
    }

    public void stop() {
        enabled = false;
        LOGGER.info("user watcher stopped.");
    }

    private void doWatch() {
        // Skipped polls leave timestamp untouched, so after start() the first non-null read always
        // invalidates when timestamp is still null.
        if (!enabled) return;

        LOGGER.trace("checking user cache accuracy");

        Date lastUpdate = cacheDao.getLastUpdate();
        LOGGER.trace("read last update: {}", lastUpdate);

        if (possibleModification(lastUpdate)) {
            cacheManager.invalidate();
            // Advanced only after invalidate() has run, so a failure in between leaves the old
            // value and the next poll retries.
            timestamp = lastUpdate;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("last update set to: {}", SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss.SSS").format(timestamp));
            }
        }
    }

    private boolean possibleModification(Date lastUpdate) {
        // With a stored time of 1000 ms, a read of 1000 gives false and 1001 gives true. A null
        // read, as max() yields on an empty table, never triggers invalidation.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    private void sleep() {
        try {
            Thread.sleep(ERROR_RECOVERY_SEC * 1000);
        }
        catch (InterruptedException e) {
            LOGGER.warn("user cache watcher sleep was interrupted", e);
            // Restores the interrupt flag that the caught exception cleared, so the scheduler
            // thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
