/*
 * Polls the function store every few seconds and keeps the function cache in step through the
 * AbstractWatcher pass. Change times come from the repository, cache lookups and removals go to
 * FunctionCacheManager, and reloads go through FunctionManager. Each run holds MppLock.LOCK, the
 * same lock the parameter, refresh and session watchers take, so none of these runs overlap.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.MppLock;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.FunctionManager;

/**
 * Function watcher.
 *
 * @see AbstractWatcher
 */
@Service("functionWatcher")
public class FunctionWatcher extends AbstractWatcher {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 4;

    /** Pause after a failed run before resuming. */
    private static final int ERROR_RECOVERY_SEC = 30;

    @Autowired
    private FunctionRepository dao;

    @Autowired
    private FunctionCacheManager cacheManager;

    @Autowired
    private FunctionManager functionManager;

    /**
     * With fixedDelay, the next run starts 4 seconds after the previous one ends, so the 30-second
     * pause after a failure also delays the next pass.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            synchronized (MppLock.LOCK) {
                doWatch();
            }
        } catch (RuntimeException e) {
            log.error("watcher failed but will retry", e);
            sleep(ERROR_RECOVERY_SEC);
            log.info("watcher reactivated after error pause");
        }
    }

    @Override
    public Date getLastUpdate() {
        return dao.getMaxLastUpdate();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        return dao.getAllLastUpdates();
    }

    @Override
    public Trackable getCachedObject(int id) {
        return cacheManager.get(id);
    }

    @Override
    public Map<Integer, ? extends Trackable> getAllCachedObjects() {
        return cacheManager.getAll();
    }

    @Override
    public void reload(int id) {
        // Reloads go through FunctionManager rather than the cache manager, while removal below
        // goes straight to the cache.
        functionManager.reload(id);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }
}
