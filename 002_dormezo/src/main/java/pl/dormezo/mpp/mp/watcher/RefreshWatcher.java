/*
 * Once started, runs a ParamEvictor every five seconds over the index cache that ParamCacheManager
 * exposes. It holds MppLock.LOCK, so eviction never overlaps the watcher passes that take the same
 * lock.
 */
package pl.dormezo.mpp.mp.watcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.evict.ParamEvictor;
import pl.dormezo.mpp.mp.MppLock;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Watcher that periodically runs eviction on the parameter index cache.
 */
@Service("refreshWatcher")
public class RefreshWatcher {

    /** Local logger. */
    private static final Logger log = LoggerFactory.getLogger(RefreshWatcher.class);

    private static final int INITIAL_DELAY_SEC = 20;

    private static final int FIXED_DELAY_SEC = 5;

    /** Pause after a failed run before resuming. */
    private static final int ERROR_RECOVERY_SEC = 30;

    private final ParamCacheManager pcm;

    private volatile boolean enabled;

    @Autowired
    public RefreshWatcher(ParamCacheManager pcm) {
        this.pcm = pcm;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        // Checked before the lock is taken, so a stopped watcher never waits on MppLock.LOCK.
        if (!enabled) {
            return;
        }

        try {
            synchronized (MppLock.LOCK) {
                doWatch();
            }
        } catch (RuntimeException e) {
            log.error("watcher failed but will retry", e);
            // Pauses 30 seconds on the scheduler thread; with fixedDelay, that pushes the next run
            // back by the same amount.
            DateUtil.sleepSeconds(ERROR_RECOVERY_SEC);
            log.info("watcher reactivated after error pause");
        }
    }

    private void doWatch() {
        PreparedParamCache indexCache = pcm.getIndexCache();
        // A new evictor is built on each run, and none is kept between runs.
        new ParamEvictor(indexCache).evict();
    }

    public void start() {
        enabled = true;
        log.info("refresh watcher started");
    }

    public void stop() {
        enabled = false;
        log.info("refresh watcher stopped");
    }
}
