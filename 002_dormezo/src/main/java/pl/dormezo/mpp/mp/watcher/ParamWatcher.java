/*
 * Polls the parameter store every few seconds and keeps the parameter cache in step through the
 * AbstractWatcher pass. Change times come from ParamDao, cache lookups and removals go to
 * ParamCacheManager, and reloads go to ParameterManager. Each run holds MppLock.LOCK, so it never
 * overlaps the function, refresh or session watchers.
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
import pl.dormezo.mpp.mp.dao.ParamDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.ParameterManager;

/**
 * ParamWatcher.
 *
 * @see AbstractWatcher
 */
@Service("paramWatcher")
public class ParamWatcher extends AbstractWatcher {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 4;

    /** Pause after a failed run before resuming. */
    private static final int ERROR_RECOVERY_SEC = 30;

    @Autowired
    private ParamDao dao;

    @Autowired
    private ParamCacheManager cacheManager;

    @Autowired
    private ParameterManager parameterManager;

    /**
     * Runs 10 seconds after startup, then 4 seconds after each run ends. A failure is logged and
     * followed by a 30-second pause on the scheduler thread before the next run can start.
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
        long t = System.currentTimeMillis();
        // Timed and logged at debug level with the list size, since this reads every parameter's
        // change time on each full pass.
        List<Trackable> all = dao.getAllLastUpdates();
        log.debug("leave getAllLastUpdates, size={}, time={}", all.size(), System.currentTimeMillis() - t);
        return all;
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
    public void reload(int pid) {
        parameterManager.reload(pid);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }

    /**
     * These setters let the collaborators be swapped without Spring injection; only setDao is
     * public.
     */
    public void setDao(ParamDao dao) {
        this.dao = dao;
    }

    void setCacheManager(ParamCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    void setParameterManager(ParameterManager parameterManager) {
        this.parameterManager = parameterManager;
    }
}
