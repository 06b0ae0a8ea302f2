/*
 * Executes the resetVersions step. It reads the node, requires only a read right on the current
 * profile, asks RegionService to reset the current user to system versions, and marks the step
 * finished. A node that cannot be read is handled through the step's onSystemError setting. A user
 * without the right gets the no-rights mark and nothing is reset.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

/**
 * Step resetVersions: drops the versions the current user chose for himself (by setVersion steps
 * or in the application), so he works on the system versions of all regions again.
 */
public class ResetVersionsStepExecutor extends AbstractSuperpackStepExecutor<MppPack.ResetVersions> {

    public static final String STEP_NAME = "resetVersions";
    private static final Logger LOGGER = LoggerFactory.getLogger(ResetVersionsStepExecutor.class);

    public ResetVersionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                     IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        try {
            // This call must come first: it fills nodeObject, which the catch block reads for the
            // error setting.
            nodeToObject(node, MppPack.ResetVersions.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // A read right on the current profile is enough here; no write or import right is
            // checked.
            if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            RegionService regionService = serviceProvider.getRegionService();
            // One call covers every region for the current user; the step names no region.
            regionService.resetToSystemVersionForCurrentUser();
            markFinished(STEP_NAME);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}
