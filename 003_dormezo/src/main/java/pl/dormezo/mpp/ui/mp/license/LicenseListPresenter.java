/*
 * Backs the license list screen and routes its actions. The view is created on the first show and
 * refreshed on later shows. The view pulls its rows through getDataProvider, which loads every
 * license from LicenseManager and maps each one to a listing DTO with LocalDate dates. Opening a
 * license fires a show event for LicenseDetailsPresenter, and adding one fires a show event for
 * LicenseAddPresenter. Deleting goes through the manager and then refreshes the list.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@Navigateable("/licenses")
@SpringComponent
@UIScope
public class LicenseListPresenter implements ShowablePresenter {

    private static final Logger logger = LoggerFactory.getLogger(LicenseListPresenter.class);

    private final LicenseManager licenseManager;
    private final EventBus eventBus;

    private LicenseListView listView;

    @Autowired
    public LicenseListPresenter(LicenseManager licenseManager, EventBus eventBus) {
        this.licenseManager = licenseManager;
        this.eventBus = eventBus;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        if (listView == null) {
            listView = new LicenseListView(this);
        } else {
            listView.refresh();
        }
        UIUtils.setMainContent(listView);
        // Filters are cleared only for menu navigation, so filters kept from earlier visits
        // survive other show events.
        if (isFireFromMenu(parameters)) {
            listView.clearFilters();
        }
    }

    private boolean isFireFromMenu(ShowEventParameters parameters) {
        return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * A new provider is built on each call, so the rows reflect what the manager returns at that
     * moment.
     */
    ListDataProvider<LicenseListView.LicenseListingDto> getDataProvider() {
        return new ListDataProvider<>(licenseManager.getAll()
                .stream().map(license -> {
                    LicenseListView.LicenseListingDto dto = new LicenseListView.LicenseListingDto();
                    dto.setId(license.getId());
                    dto.setLicensee(license.getLicensee());
                    dto.setLicenseNumber(license.getLicenseNumber());
                    dto.setPermittedCpuCores(license.getPermittedCpuCores());
                    dto.setSpecialConditions(license.getSpecialConditions());
                    dto.setValidFrom(convertToLocalDate(license.getValidFrom()));
                    dto.setValidTo(convertToLocalDate(license.getValidTo()));
                    return dto;
                }).collect(Collectors.toList()));
    }

    private LocalDate convertToLocalDate(Date date) {
        // Null-safe because validTo may be absent. The system default zone decides the calendar
        // day, so an instant just before midnight UTC maps to the next day in a zone east of UTC.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    void showLicense(String licenseNumber, int licenseId) {
        logger.debug("showing details of license number:{}", licenseNumber);
        eventBus.fireEvent(Event.newShowEvent(LicenseDetailsPresenter.class,
                new OpenElementDto(licenseId, licenseNumber, licenseId)));
    }

    void addNewLicense() {
        logger.debug("adding new license");
        eventBus.fireEvent(Event.newShowEvent(LicenseAddPresenter.class));
    }

    void deleteLicenses(Collection<Integer> licensesIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("removing licenses with ids:{}", licensesIds);
        }
        licenseManager.delete(licensesIds);
        // Refreshing after deletion removes the deleted rows from the list. listView is set by
        // showView, so the list must have been shown before this call.
        listView.refresh();
    }
}
