/*
 * Creates a region and its first version under the current profile as a pack step. It checks
 * import and write rights for that profile, recording a no-rights entry and returning early when
 * they are missing, then lets controllProfile abort if the profile itself is unknown. The region
 * import runs first, and the initial version is imported only if that import did not report SKIP.
 * Each business failure goes through breakOrOnlyRegister with the step's onBusinessError setting.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class CreateRegionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CreateRegion> {

    public static final String STEP_NAME = "createRegion";
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateRegionStepExecutor.class);

    public CreateRegionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

	@Override
	public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.CreateRegion.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Rights are checked before controllProfile, so a user without rights gets a no-rights
            // entry even when their profile is unknown, and the step is not aborted.
            if (!accessService.containsImportAndWriteRights(LoginHelper.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            controllProfile(STEP_NAME);
            RegionImportFacade regionImportFacade = serviceProvider.getRegionImportFacade();
            // The region is keyed by the current profile code plus the code from the node; the
            // version identifier below reuses this key.
            RegionIdentifier regionIdentifier = new RegionIdentifier(LoginHelper.getCurrentProfileCode(),
                    nodeObject.getCode());
            RegionImportResult regionImportResult = regionImportFacade.importRegion(regionIdentifier);
            // SKIP from the region import is read as "region already exists", and no version is
            // created in that case.
            if (regionAlreadyExists(regionImportResult)) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createRegion.regionExists", nodeObject.getCode()));
            } else {
                RegionVersionImportResult versionImportResult = regionImportFacade.importRegionVersion(
                        new RegionVersionIdentifier(regionIdentifier, nodeObject.getInitialVersionCode()));
                // Three outcomes: OK marks the step finished, SKIP reports that the initial
                // version code is taken, and any other status reports the facade's own message.
                if (GeneralImportStatus.OK == versionImportResult.getImportStatus()) {
                    markFinished(STEP_NAME);
                } else {
                    if (versionAlreadyExists(versionImportResult)) {
                        breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.dstVersionExists", nodeObject.getInitialVersionCode()));
                    } else {
                        breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, versionImportResult.getMessage());
                    }
                }
            }
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
	}

    private boolean regionAlreadyExists(RegionImportResult regionImportResult) {
        return GeneralImportStatus.SKIP == regionImportResult.getImportStatus();
    }

    private boolean versionAlreadyExists(RegionVersionImportResult versionImportResult) {
        return GeneralImportStatus.SKIP == versionImportResult.getImportStatus();
    }

}
