/*
 * Stores and serves licenses, keeping the active-license holder and the UI in step. Saving turns a
 * key into a license, verifies its signature, persists it and makes it active when its date range
 * is current. Deleting clears the active license first if it is among the ids. Changes made here
 * and activations reported by the watcher each fire a refresh-license-info event on the global
 * bus.
 */
package pl.dormezo.mpp.ui.mp.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseDateCalculator;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.hyperon.runtime.license.VerificationException;
import pl.dormezo.mpp.domain.license.LicenseExtractor;
import pl.dormezo.mpp.domain.license.LicenseUtil;
import pl.dormezo.mpp.domain.license.MalformedLicenseException;
import pl.dormezo.mpp.domain.license.db.License;
import pl.dormezo.mpp.domain.license.db.LicenseConverter;
import pl.dormezo.mpp.mp.dao.license.LicenseRepository;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;
import pl.dormezo.mpp.mp.watcher.ActiveLicenseListener;
import pl.dormezo.mpp.mp.watcher.LicenseWatcher;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

@Service
public class LicenseManagerImpl implements LicenseManager, ActiveLicenseListener {

    private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class);

    private LicenseRepository licenseRepository;
    private ActiveLicenseHolder activeLicenseHolder;
    private EventBusGlobal eventBus;
    private LicenseWatcher licenseWatcher;
    /**
     * Created directly in the constructor rather than injected.
     */
    private LicenseSignatureService licenseSignatureService;

    @Autowired
    public LicenseManagerImpl(LicenseRepository licenseRepository, ActiveLicenseHolder activeLicenseHolder,
                              EventBusGlobal eventBus, LicenseWatcher licenseWatcher) {
        this.licenseRepository = licenseRepository;
        this.activeLicenseHolder = activeLicenseHolder;
        this.eventBus = eventBus;
        this.licenseWatcher = licenseWatcher;
        this.licenseSignatureService = new LicenseSignatureServiceImpl();
    }

    /**
     * Runs after construction so the watcher can call licenseActivated and licenseDeactivated on
     * this bean.
     */
    @PostConstruct
    public void init() {
        licenseWatcher.register(this);
    }

    @Override
    public HyperonLicenseDto save(String licenseKey) {
        logger.debug("creating license from key:{}", licenseKey);
        LicenseExtractor licenseExtractor = new LicenseExtractor();
        HyperonLicenseDto license = licenseExtractor.extract(licenseKey);
        if (license == null) {
            logger.debug("could not convert key to license, key:{}", licenseKey);
            // A key that cannot be extracted fails here, before any signature check or write.
            throw new MalformedLicenseException("could not extract license from key:" + licenseKey);
        }
        if (licenseSignatureService.verify(license)) {
            LicenseConverter converter = new LicenseConverter();
            // The DTO is rebuilt from the saved entity, so the returned license reflects what the
            // repository stored.
            license = converter.toDto(licenseRepository.save(converter.toModel(license)));
            // A license whose dates are not currently active is stored but does not replace the
            // active one.
            if (LicenseDateCalculator.isActive(license.getValidFrom(), license.getValidTo())) {
                setActiveLicense(license);
            }
            logger.debug("created license from key:{} is:{}", licenseKey, license);
            return license;
        }
        logger.debug("negative verification status, license Key:{}", licenseKey);
        // A failed signature check throws without storing anything.
        throw new VerificationException("negative verification status. license key:" + licenseKey);
    }

    private void setActiveLicense(HyperonLicenseDto license) {
        activeLicenseHolder.setActiveLicense(license);
        fireRefreshEvent();
    }

    @Override
    public HyperonLicenseDto get(int licenseId) {
        LicenseConverter converter = new LicenseConverter();
        return converter.toDto(licenseRepository.findOne(licenseId));
    }

    @Override
    public HyperonLicenseDto getActive() {
        return activeLicenseHolder.getActiveLicense();
    }

    @Override
    public Collection<HyperonLicenseDto> getAll() {
        LicenseConverter converter = new LicenseConverter();
        Collection<HyperonLicenseDto> licenseDtos = new ArrayList<>();
        for (License license : licenseRepository.findAll()) {
            licenseDtos.add(converter.toDto(license));
        }
        return licenseDtos;
    }

    @Override
    public void delete(int licenseId) {
        // Goes through the collection variant so the single delete also deactivates the active
        // license when needed.
        delete(Collections.singletonList(licenseId));
    }

    @Override
    public void delete(Collection<Integer> licensesIds) {
        HyperonLicenseDto activeLicense = activeLicenseHolder.getActiveLicense();
        // The active license is cleared and a refresh fired before the rows are removed.
        if (activeLicense != null && licensesIds.contains(activeLicense.getId())) {
            deactivateLicense();
        }
        // Passes a new ArrayList copy of the given ids.
        licenseRepository.deleteByIdIn(new ArrayList<>(licensesIds));
    }

    @Override
    public String generateLicenseCode(int licenseId) {
        LicenseConverter converter = new LicenseConverter();
        HyperonLicenseDto license = converter.toDto(licenseRepository.findOne(licenseId));
        // Returns null for an unknown id; an encoding failure below also ends in null, so callers
        // cannot tell the two apart.
        if (license == null) {
            return null;
        }
        try {
            return LicenseUtil.encodeToBase64(license);
        } catch (JAXBException e) {
            logger.error("", e);
        }
        return null;
    }

    private void deactivateLicense() {
        activeLicenseHolder.deactivateLicense();
        fireRefreshEvent();
    }

    /**
     * Called by the watcher; it only refreshes the UI and leaves the holder untouched.
     */
    @Override
    public void licenseActivated(HyperonLicenseDto license) {
        fireRefreshEvent();
    }

    @Override
    public void licenseDeactivated() {
        fireRefreshEvent();
    }

    private void fireRefreshEvent() {
        eventBus.fireEvent(Event.refreshLicenseInfo());
    }


}
