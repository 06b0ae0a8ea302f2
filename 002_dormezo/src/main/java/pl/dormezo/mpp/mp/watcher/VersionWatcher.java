/*
 * Keeps the version cache in sync by calling VersionService.reloadVersionCache from a
 * Spring-scheduled task, 15 seconds after startup and then 8 seconds after each run ends. start
 * and stop only flip a volatile flag read by the scheduler thread, so the task keeps firing and
 * does nothing while disabled. Runtime exceptions from a reload are caught and logged inside
 * watch.
 */
package pl.dormezo.mpp.mp.watcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.region.VersionService;

@Service("versionWatcher")
public class VersionWatcher {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    private static final int INITIAL_DELAY_SEC = 15;
    private static final int FIXED_DELAY_SEC = 8;
    
    @Autowired
    private VersionService versionService;
    
    private volatile boolean enabled;
    
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            if (enabled) {
                refresh();
            }
        }
        catch (RuntimeException e) {
            log.error("", e);
        }
    }
    
    private void refresh() {
        versionService.reloadVersionCache();
    }
    
    public void start() {
        enabled = true;
        log.info("version sync watcher started");
    }
    
    public void stop() {
        enabled = false;
        log.info("version sync watcher stopped");
    }
    
}
