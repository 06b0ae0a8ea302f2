/*
 * Spring bean, one per Vaadin UI, that builds display texts: a version string from two injected
 * build properties, and a license type and license message chosen by whether ActiveLicenseHolder
 * returns an active license.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.types.date.SimpleDateFormatPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;
import pl.dormezo.mpp.ui.Messages;

/**
 * Provides texts with the project build version (mpp.build.version and mpp.build.number properties) and license information.
 */
@SpringComponent
@UIScope
public class BuildVersionLabel {

    private static final long serialVersionUID = -148245893002032103L;

    private static final String LICENSE_DATE_FORMAT = "dd.MM.yyyy";

    @Value("${mpp.build.version}")
    private String buildVersion;

    @Value("${mpp.build.number}")
    private String buildNumber;

    private ActiveLicenseHolder activeLicense;

    @Autowired
    public BuildVersionLabel(ActiveLicenseHolder activeLicense) {
        this.activeLicense = activeLicense;
    }

    public String getVersion() {
        // Joins the two values with "-sha1:" between them; for example "1.2" and "abc" give
        // "1.2-sha1:abc".
        final String buildInfo = StringUtils.join(Arrays.asList(buildVersion, buildNumber), "-sha1:");
        return Messages.message("mpp.version") + " " + buildInfo;
    }

    public String getLicense() {
        // No active license selects the development text, any license the production one.
        return activeLicense.getActiveLicense() == null ? Messages.message("mpp.license.dev") : Messages.message("mpp.license.prod");
    }

    public String getLicenseMessage() {
        HyperonLicenseDto activeLicense = this.activeLicense.getActiveLicense();
        if(activeLicense == null) {
            return Messages.message("mpp.license.dev.message");
        }

        // Formatter taken from a pool for the day.month.year pattern.
        SimpleDateFormat dateFormatPool = SimpleDateFormatPool.get(LICENSE_DATE_FORMAT);
        // A license with no end date gets the message with only the licensee; otherwise the end
        // date is formatted into the message too.
        return  isPermanent(activeLicense) ?
                    Messages.message("mpp.license.prod.messageWithoutDate", activeLicense.getLicensee()) :
                    Messages.message("mpp.license.prod.messageWithDate", activeLicense.getLicensee(), dateFormatPool.format(activeLicense.getValidTo()));
    }

    private boolean isPermanent(HyperonLicenseDto activeLicense) {
            return activeLicense.getValidTo() == null;
    }
}
