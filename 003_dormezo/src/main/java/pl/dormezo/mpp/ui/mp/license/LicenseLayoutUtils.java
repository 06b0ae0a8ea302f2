/*
 * Builds the two-column label/value grid that describes a license, used by the add view after a
 * key verifies and by the details view. Each row helper appends a right-aligned caption label
 * followed by a value label. It relies on GridLayout filling cells left to right and wrapping to
 * the next row after two cells. Dates are printed as year-month-day, and a missing end date or
 * core limit shows the "unlimited" message.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.ui.Label;

import org.tordetra.engine.types.date.SimpleDateFormatPool;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.ui.Messages;

class LicenseLayoutUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    static GridLayout createDetailsLayout(HyperonLicenseDto license) {
        // Two columns by six rows fits all six possible rows. When special conditions are null,
        // only five rows are filled and the last row stays empty.
        GridLayout detailsLayout = new GridLayout(2, 6);
        detailsLayout.setSpacing(true);
        detailsLayout.setMargin(true);
        setLicenseNumberRow(license, detailsLayout);
        setLicenseeRow(license, detailsLayout);
        setValidFromRow(license, detailsLayout);
        setValidToRow(license, detailsLayout);
        setPermittedCpuCoresRow(license, detailsLayout);
        setSpecialConditions(license, detailsLayout);
        return detailsLayout;
    }

    private static void setLicenseNumberRow(HyperonLicenseDto license, GridLayout layout) {
        setRow(layout, Messages.message("license.details.licenseNumber"), license.getLicenseNumber());
    }

    private static void setLicenseeRow(HyperonLicenseDto license, GridLayout layout) {
        setRow(layout, Messages.message("license.details.licensee"), license.getLicensee());
    }

    private static void setValidFromRow(HyperonLicenseDto license, GridLayout layout) {
        setRow(layout, Messages.message("license.details.validFrom"),
                SimpleDateFormatPool.get(DATE_FORMAT).format(license.getValidFrom()));
    }

    private static void setValidToRow(HyperonLicenseDto license, GridLayout layout) {
        String validTo = license.getValidTo() == null ? Messages.message("license.details.unlimited") :
                SimpleDateFormatPool.get(DATE_FORMAT).format(license.getValidTo());
        setRow(layout, Messages.message("license.details.validTo"), validTo);
    }

    private static void setPermittedCpuCoresRow(HyperonLicenseDto license, GridLayout layout) {
        String cpuCores = license.getPermittedCpuCores() == null ? Messages.message("license.details.unlimited") :
                license.getPermittedCpuCores().toString();
        setRow(layout, Messages.message("license.details.permittedCpuCores"), cpuCores);
    }

    private static void setSpecialConditions(HyperonLicenseDto license, GridLayout layout) {
        // The row is left out entirely when there are no special conditions, instead of showing an
        // empty value.
        if (license.getSpecialConditions() != null) {
            setRow(layout, Messages.message("license.details.specialConditions"), license.getSpecialConditions());
        }
    }

    private static void setRow(GridLayout layout, String labelMessage, String value) {
        Label label = createDescriptionLabel(labelMessage);
        // addComponent with no coordinates takes the next free cell, so the caption lands in
        // column 0 and the value in column 1 of the same row.
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
        layout.addComponent(createLabel(value));
    }

    private static Label createDescriptionLabel(String message) {
        Label label = createLabel(message);
        label.addStyleName("description-label");
        return label;
    }

    private static Label createLabel(String message) {
        return new Label(message);
    }
}
