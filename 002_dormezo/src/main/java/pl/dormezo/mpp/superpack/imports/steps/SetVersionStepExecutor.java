/*
 * Applies a setVersion step by switching the current user to a named version of a named region.
 * After the XML node is read, the current profile must have read rights; otherwise the step is
 * marked as lacking rights and nothing else happens. The region is then found by its code, and the
 * version by the region's id and the version name. A missing region or version is sent to
 * breakOrOnlyRegister with onBusinessError. A version is selected only if it is not already active
 * for the user, followed by a view-cache reload and markFinished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

/**
 * Executor kroku SetVersion - bazowego kroku superpacka.
 *
 */

public class SetVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetVersion> {

    public static final String STEP_NAME = "setVersion";
    private static final Logger LOGGER = LoggerFactory.getLogger(SetVersionStepExecutor.class);

    public SetVersionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {

        try {
            nodeToObject(node, MppPack.SetVersion.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // The rights check comes before any region lookup, so a profile without read rights
            // never reaches RegionService.
            if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
                markNoRights(SetVersionStepExecutor.STEP_NAME);
            } else {
                RegionService regionService = serviceProvider.getRegionService();
                RegionDto currentRegion = regionService.getByCode(nodeObject.getRegion());

                if (currentRegion == null)
                    breakOrOnlyRegister(nodeObject.getOnBusinessError(), SetVersionStepExecutor.STEP_NAME,
                            Messages.message("superpack.setVersion.noRegion", nodeObject.getRegion()));
                else {
                    checkAndSetVersion(regionService, currentRegion);
                }
            }

        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), SetVersionStepExecutor.STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }

    }

    private void checkAndSetVersion(RegionService regionService, RegionDto currentRegion) {
        // The version is looked up within the found region, so a version with the same name under
        // another region does not match.
        RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), nodeObject.getVersion());
        if (version == null)
            breakOrOnlyRegister(nodeObject.getOnBusinessError(), SetVersionStepExecutor.STEP_NAME,
                    Messages.message("superpack.setVersion.noVersion", nodeObject.getVersion()));
        else {
            checkIfNotActiveAndSet(regionService, version);
        }
    }

    /**
     * If the requested version is already the user's active one, nothing is selected. An ERROR
     * status with the isActive message is added, and neither markFinished nor breakOrOnlyRegister
     * runs for this step.
     */
    private void checkIfNotActiveAndSet(RegionService regionService, RegionVersionDto version) {
        if (regionService.isNotActiveVersionForUser(version.getId(), LoginHelper.getCurrentUserName())) {
            regionService.selectVersion(version);
            // The reload comes after selectVersion, so the user's view cache is rebuilt with the
            // new selection already in place.
            regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
            markFinished(SetVersionStepExecutor.STEP_NAME);
        } else {
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(SetVersionStepExecutor.STEP_NAME,
                    Messages.message("superpack.setVersion.isActive", nodeObject.getVersion()), false,
                    ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }
    }


}
