/*
 * Once started, checks every five minutes which license the repository reports as active for the
 * current date. It verifies that license's signature and makes it the active license when it
 * differs from the one ActiveLicenseHolder holds. Setting a license, or finding none, is pushed to
 * the holder first and then to every registered ActiveLicenseListener. A found license that fails
 * verification changes nothing, so the holder keeps whatever it had.
 */
package pl.dormezo.mpp.mp.watcher;

import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseDateCalculator;
import pl.dormezo.hyperon.runtime.license.LicensePrintUtils;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.mpp.domain.license.db.LicenseConverter;
import pl.dormezo.mpp.mp.dao.license.LicenseRepository;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;

/**
 * Checks if license for product was changed. If so change license for product and uses listener to notify and react
 * about license change.
 */
@Service
public class LicenseWatcher {
    private static final Logger logger = LoggerFactory.getLogger(LicenseWatcher.class);

    private static final int INITIAL_DELAY_SEC = 10;
    /**
     * Five minutes between the end of one check and the start of the next.
     */
    private static final int FIXED_DELAY_SEC = 5 * 60;

    private LicenseRepository licenseRepository;
    private ActiveLicenseHolder activeLicenseHolder;
    private LicenseConverter licenseConverter;
    private LicenseSignatureService licenseSignatureService;
    /**
     * Copy-on-write, so listeners can register or unregister while a notification loop runs; each
     * loop walks a snapshot.
     */
    private Collection<ActiveLicenseListener> listeners;
    private volatile boolean enabled;

    @Autowired
    public LicenseWatcher(LicenseRepository licenseRepository, ActiveLicenseHolder activeLicenseHolder) {
        this.licenseRepository = licenseRepository;
        this.activeLicenseHolder = activeLicenseHolder;
        licenseConverter = new LicenseConverter();
        // The default signature verifier; setLicenseSignatureService can replace it.
        licenseSignatureService = new LicenseSignatureServiceImpl();
        listeners = new CopyOnWriteArrayList<ActiveLicenseListener>();
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            if (enabled){
                checkActiveLicenses();
            }
        }
        catch (RuntimeException e) {
            // Failures are logged and dropped, and the next check still runs on schedule.
            logger.error("", e);
        }
    }

    private void checkActiveLicenses() {
        HyperonLicenseDto foundActiveLicense = licenseConverter.toDto(licenseRepository.getActiveLicense(now()));
        HyperonLicenseDto currentActiveLicense = activeLicenseHolder.getActiveLicense();
        
        // This branch runs on every check that finds no license, even if none was active, so
        // listeners receive licenseDeactivated each time.
        if (foundActiveLicense == null) {
            deactivateLicense();
            LicensePrintUtils.printNoValidLicenseInformation();
        }
        else if (!licenseSignatureService.verify(foundActiveLicense)) {
            LicensePrintUtils.printLicenseNotVerifiedInformation(foundActiveLicense);
        }
        else if (isNewActiveLicense(currentActiveLicense, foundActiveLicense)) {
            setNewActiveLicense(foundActiveLicense);
            LicensePrintUtils.printLicenseInformation(foundActiveLicense);
        }
    }

    private Date now() {
        Calendar c = Calendar.getInstance();
        // The lookup date is the current calendar after LicenseDateCalculator.resetTime, passed on
        // as a java.sql.Date.
        c = LicenseDateCalculator.resetTime(c);
        return new Date(c.getTimeInMillis());
    }

    private boolean isNewActiveLicense(HyperonLicenseDto currentActiveLicense, HyperonLicenseDto foundActiveLicense) {
        return (currentActiveLicense == null) || !currentActiveLicense.equals(foundActiveLicense);
    }

    public void start() {
        enabled = true;
        logger.info("license watcher started");
    }

    public void stop() {
        enabled = false;
        logger.info("license watcher stopped");
    }

    private void deactivateLicense() {
        activeLicenseHolder.deactivateLicense();
        for (ActiveLicenseListener listener : listeners) {
            listener.licenseDeactivated();
        }
    }

    private void setNewActiveLicense(HyperonLicenseDto activeLicense) {
        // The holder is updated before the listeners run, so a listener that reads the holder sees
        // the new license.
        activeLicenseHolder.setActiveLicense(activeLicense);
        for (ActiveLicenseListener listener : listeners) {
            listener.licenseActivated(activeLicense);
        }
    }

    public void register(ActiveLicenseListener licenseListener) {
        logger.trace("registering listener:{}", licenseListener);
        listeners.add(licenseListener);
    }

    public void unregister(ActiveLicenseListener licenseListener) {
        logger.trace("unregistering listener:{}", licenseListener);
        listeners.remove(licenseListener);
    }

    public void setLicenseSignatureService(LicenseSignatureService licenseSignatureService) {
        this.licenseSignatureService = licenseSignatureService;
    }
}
