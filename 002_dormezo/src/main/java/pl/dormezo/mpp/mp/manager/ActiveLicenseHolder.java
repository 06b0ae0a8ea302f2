package pl.dormezo.mpp.mp.manager;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

/**
 * Holds the active license.
 */
@Component
public class ActiveLicenseHolder implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ActiveLicenseHolder.class);

    /**
     * Because the field is transient, a deserialized holder has no active license until one is set
     * again.
     */
    private transient HyperonLicenseDto activeLicense;

    /**
     * Returns null before any license is set and after deactivateLicense.
     */
    public HyperonLicenseDto getActiveLicense() {
        return activeLicense;
    }

    public void setActiveLicense(HyperonLicenseDto license) {
        logger.debug("setting new active license:{}", license);
        this.activeLicense = license;
    }

    public void deactivateLicense() {
        logger.debug("deactivating license:{}", activeLicense);
        activeLicense = null;
    }
}
