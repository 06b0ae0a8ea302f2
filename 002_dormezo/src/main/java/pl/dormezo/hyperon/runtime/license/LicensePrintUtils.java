/*
 * Logs licence state to the "hyperon.license" logger. The active licence goes out at info level; a
 * licence that failed verification, or the lack of any valid licence, goes out at warn level.
 */
package pl.dormezo.hyperon.runtime.license;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the licence state to the log.
 */
public final class LicensePrintUtils {

    private static final Logger LOG = LoggerFactory.getLogger("hyperon.license");

    private LicensePrintUtils() {
    }

    public static void printLicenseInformation(HyperonLicenseDto license) {
        // A null end date or core count is logged as "unlimited", while a null start date is
        // logged as null.
        LOG.info("active licence: number={}, licensee={}, valid from {} to {}, cpu cores={}",
                license.getLicenseNumber(), license.getLicensee(), format(license.getValidFrom()),
                license.getValidTo() == null ? "unlimited" : format(license.getValidTo()),
                license.getPermittedCpuCores() == null ? "unlimited" : license.getPermittedCpuCores());
    }

    public static void printLicenseNotVerifiedInformation(HyperonLicenseDto license) {
        LOG.warn("licence {} of {} could not be verified and is not used", license.getLicenseNumber(),
                license.getLicensee());
    }

    public static void printNoValidLicenseInformation() {
        LOG.warn("no valid licence found, running without a licence");
    }

    private static String format(Date date) {
        // Creates a new SimpleDateFormat on each call because that class is not thread-safe; a
        // null date gives null.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
