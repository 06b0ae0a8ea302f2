/*
 * Once started, compares every five seconds the newest change time in the work session table with
 * the one seen on the last run. When that time has moved forward, it reads the change times of the
 * open sessions. It then asks WorkSessionService to sync the cache of each session whose time is
 * newer than the one recorded at that session's last sync. Runs hold MppLock.LOCK, which also
 * guards lastUpdateMap and timestamp.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.MppLock;
import pl.dormezo.mpp.mp.dao.SessionJdbcDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Watches open work sessions and syncs the session cache of those that changed.
 */
@Service("sessionWatcher")
public class SessionWatcher {

    /** Local logger. */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final int INITIAL_DELAY_SEC = 15;

    private static final int FIXED_DELAY_SEC = 5;

    private SessionJdbcDao dao;

    private WorkSessionService sessionService;

    /**
     * Maps a session id to its change time in milliseconds at its last sync. Example: a stored
     * 1000 and a fresh 1000 skips the session, while a fresh 1200 syncs it and stores 1200.
     * Entries are only added or replaced here.
     */
    private final Map<Integer, Long> lastUpdateMap = new HashMap<Integer, Long>(256);

    private volatile boolean enabled;

    /** Last check timestamp. */
    private Date timestamp;


    @Autowired
    public SessionWatcher(SessionJdbcDao dao, WorkSessionService sessionService) {
        this.dao = dao;
        this.sessionService = sessionService;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            if (enabled) {
                synchronized(MppLock.LOCK) {
                    doWatch();
                }
            }
        } catch (RuntimeException e) {
            // Unlike the cache watchers, there is no pause after a failure; the next run follows
            // after the normal delay.
            log.error("", e);
        }
    }


    private void doWatch() {
        Date maxLastUpdate = dao.getMaxLastUpdate();
        if (changeDetected(maxLastUpdate)) {
            log.debug("change detected in work session table: {}", maxLastUpdate);
            Map<Integer, Long> freshLastUpdates = dao.getLastUpdatesForOpenSessions();
            for (Map.Entry<Integer, Long> entry : freshLastUpdates.entrySet()) {
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("thread interrupted, closing watcher");
                    return;
                }

                int sid = entry.getKey();
                long freshLastUpdate = entry.getValue();

                Long cachedLastUpdate = lastUpdateMap.get(sid);
                if (cachedLastUpdate != null && cachedLastUpdate >= freshLastUpdate) {
                    continue;
                }
                log.debug("change detected in session: {} / {}", sid, freshLastUpdate);
                // If the sync throws, neither the map nor timestamp is updated, so the session is
                // retried on the next run; an interrupt return likewise leaves timestamp
                // unchanged.
                sessionService.syncSessionCache(sid);
                lastUpdateMap.put(sid, freshLastUpdate);
            }
        }
        // Set even when no change was detected or the read time is null. A null clears the
        // recorded time, so the next non-null time triggers a full check.
        timestamp = maxLastUpdate;
    }

    private boolean changeDetected(Date lastUpdate) {
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    public void start() {
        enabled = true;
        log.info("session watcher started");
    }

    public void stop() {
        enabled = false;
        log.info("session watcher stopped");
    }


}
