/*
 * Keeps a cache in step with a data source by polling. Each doWatch run first reads the source's
 * newest change time and makes a full pass only when that time is later than the one recorded
 * after the last completed pass. In a pass it reloads ids that are missing from the cache or whose
 * fresh time is later than the cached one, then removes cached ids absent from the source, and
 * only then records the new time. Subclasses supply the six source and cache operations and
 * schedule doWatch; no run does any work until start is called.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.mpp.mp.api.dto.Trackable;

/**
 * Watcher utility: checks consistency between database and cache.
 */
public abstract class AbstractWatcher {

    /** Local logger. */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** Last check timestamp. */
    protected Date timestamp;

    /**
     * Volatile so that a start or stop from another thread is seen by the next doWatch.
     */
    protected volatile boolean enabled;

    public AbstractWatcher() {
    }

    public void doWatch() {
        if (!enabled) {
            return;
        }

        log.trace("checking cache accuracy");
        Date lastUpdate = getLastUpdate();
        log.trace("read last update: {}", lastUpdate);
        if (possibleModification(lastUpdate)) {
            // Any early return or exception from here on leaves timestamp unchanged, so the next
            // run repeats the whole pass.
            List<Trackable> list = getAllLastUpdates();
            for (Trackable fresh : list) {
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("thread interrupted, closing watcher");
                    return;
                }

                String code = fresh.getCode();
                int id = fresh.getId();
                Trackable cached = getCachedObject(id);
                if (cached == null) {
                    if (log.isInfoEnabled()) {
                        log.info("discovered new [{}] :: adding to cache", print(fresh));
                    }
                    doReload(code, id);
                }
                else if (isOutOfDate(cached.getLastUpdate(), fresh.getLastUpdate())) {
                    log.info("[{} #{}] is out of date, reloading...", code, id);
                    if (log.isDebugEnabled()) {
                        log.debug("  cached : {}", print(cached));
                        log.debug("  fresh  : {}", print(fresh));
                    }
                    doReload(code, id);
                }
            }
            // lastUpdate is non-null here because possibleModification rejects null, so the time
            // comparison inside checkRemovals cannot meet a null bound.
            checkRemovals(list, lastUpdate);
            this.timestamp = lastUpdate;
            if (log.isInfoEnabled()) {
                log.info("last update set to: {}", print(timestamp));
            }
        }
    }

    private void checkRemovals(List<Trackable> freshList, Date lastUpdate) {
        Map<Integer, Trackable> allFresh = new HashMap<Integer, Trackable>();
        for (Trackable t : freshList) {
            allFresh.put(t.getId(), t);
        }

        Map<Integer, ? extends Trackable> allCached = getAllCachedObjects();
        for (Trackable cached : allCached.values()) {

        	// cached object newer than the read database timestamp is never removed
        	if(cached.getLastUpdate() != null && cached.getLastUpdate().getTime() > lastUpdate.getTime()) {
        		log.info("safety guard [on]: cache has newer timestamp for {}", cached);
        		continue;
        	}

            // A cached id with no entry in the fresh list is removed. Example: fresh ids {1,2} and
            // cached ids {1,2,3}, with 3 last updated no later than lastUpdate, removes 3.
            if (allFresh.get(cached.getId()) == null) {
                if (log.isInfoEnabled()) {
                    log.info("removing from cache :: [{}]", print(cached));
                }
                remove(cached.getId());
            }
        }
    }

    /**
     * True on the first run, when there is no timestamp yet, or when the source time has moved
     * forward; a null source time never starts a pass. Example: timestamp 10:00:00.000 and
     * lastUpdate 10:00:05.000 starts a pass, and reading 10:00:05.000 again on the next run does
     * not.
     */
    private boolean possibleModification(Date lastUpdate) {
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    /**
     * A missing fresh time never forces a reload. A missing cached time forces one whenever a
     * fresh time exists. Otherwise only a strictly later fresh time counts.
     */
    boolean isOutOfDate(Date cached, Date fresh) {
        if (fresh == null) {
            return false;
        }
        return cached == null || fresh.getTime() > cached.getTime();
    }

    private void doReload(String code, int id) {
        long t = System.currentTimeMillis();
        reload(id);
        log.debug("reloaded: {}#{}, time={}", code, id, System.currentTimeMillis() - t);
    }

    public void start() {
        enabled = true;
        log.info("sync watcher started with timestamp: {}", timestamp);
    }

    public void stop() {
        enabled = false;
        log.info("sync watcher stopped.");
    }

    public Date getTimestamp() {
        return timestamp;
    }

    private String print(Date d) {
        return d == null ? "null" : SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss.SSS").format(d);
    }

    private String print(Trackable t) {
        return t.getCode() + '#' + t.getId() + " / " + print(t.getLastUpdate());
    }

    /**
     * Restores the interrupt flag after an interrupted sleep so that the interrupt check in
     * doWatch's loop can still see it.
     */
    protected void sleep(int seconds) {
        try {
            Thread.sleep(1000L * seconds);
        } catch (InterruptedException e) {
            log.warn("watcher sleep was interrupted: {}", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The newest change time across the whole source; null means there is nothing to check.
     */
    public abstract Date getLastUpdate();

    public abstract List<Trackable> getAllLastUpdates();

    public abstract Trackable getCachedObject(int id);

    public abstract Map<Integer, ? extends Trackable> getAllCachedObjects();

    public abstract void reload(int id);

    public abstract void remove(int id);
}
