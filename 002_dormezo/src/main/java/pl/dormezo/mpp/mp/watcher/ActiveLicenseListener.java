/*
 * Callbacks that LicenseWatcher invokes when it sets a new active license or finds none.
 */
package pl.dormezo.mpp.mp.watcher;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

public interface ActiveLicenseListener {
    void licenseActivated(HyperonLicenseDto activeLicense);

    void licenseDeactivated();
}
