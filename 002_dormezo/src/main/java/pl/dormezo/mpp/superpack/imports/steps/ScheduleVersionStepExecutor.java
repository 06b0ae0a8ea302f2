/*
 * Runs the scheduleVersion step in a fixed order. It reads the node, checks import and write
 * rights on the current profile, checks the profile with controllProfile, and looks up the region
 * by code and the version within it. It then builds a schedule entry, validates it and imports it
 * through the region import facade. Each failed lookup, validation or import is reported through
 * onBusinessError and ends the step. A node that cannot be read goes through onSystemError, and
 * only an OK import status marks the step finished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleValidator;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.xml.XMLUtils;

/**
 * Step scheduleVersion: puts a version of a region of the current profile into the region's
 * schedule from the given date. The date must be later than every date already scheduled for the
 * region; a missing region or version, an earlier date or a refused import are business errors.
 */
public class ScheduleVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.ScheduleVersion> {

    public static final String STEP_NAME = "scheduleVersion";
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleVersionStepExecutor.class);

    public ScheduleVersionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.ScheduleVersion.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Both rights are needed. A user lacking either gets the no-rights mark, and no other
            // check runs.
            if (!accessService.containsImportAndWriteRights(LoginHelper.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            controllProfile(STEP_NAME);
            RegionService regionService = serviceProvider.getRegionService();
            // The region is resolved first, so a missing region stops the step before the version
            // lookup, which needs its id.
            RegionDto region = regionService.getByCode(nodeObject.getRegion());
            if (region == null) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME,
                        Messages.message("superpack.setVersion.noRegion", nodeObject.getRegion()));
                return;
            }
            // The version is searched for within the found region, using the region's id and the
            // version value from the step.
            RegionVersionDto version = regionService.findVersionBy(region.getId(), nodeObject.getVersion());
            if (version == null) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME,
                        Messages.message("superpack.setVersion.noVersion", nodeObject.getVersion()));
                return;
            }
            // The identifier is built from the profile currently logged in and the region code as
            // written in the step.
            schedule(regionService, new RegionIdentifier(LoginHelper.getCurrentProfileCode(), nodeObject.getRegion()), version);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    private void schedule(RegionService regionService, RegionIdentifier regionIdentifier, RegionVersionDto version) {
        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        // The entry points at the found version by its id and copies its number.
        schedule.setRegionVersionId(version.getId());
        schedule.setNumber(version.getNumber());
        schedule.setDescription(nodeObject.getDescription());
        // validFrom is converted from the step's XML date type by XMLUtils.
        schedule.setValidFrom(XMLUtils.getDtoCalendar(nodeObject.getValidFrom()));

        // Validation runs before the import. A date not later than the existing schedule entries
        // is reported with all ERROR messages joined by "<br>", and nothing is imported.
        ValidationResult validationResult = new VersionScheduleValidator(regionService).validate(regionIdentifier, schedule);
        if (validationResult.isNotValid()) {
            breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME,
                    validationResult.getMessage(ValidationMessageType.ERROR, "<br>"));
            return;
        }
        VersionScheduleImportResult result = serviceProvider.getRegionImportFacade().importSchedule(regionIdentifier, schedule);
        // Any status other than OK is treated as a business error, using the facade's message.
        if (result.getImportStatus() == GeneralImportStatus.OK) {
            markFinished(STEP_NAME);
        } else {
            breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, result.getMessage());
        }
    }
}
