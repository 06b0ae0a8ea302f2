/*
 * Fails the pack step when the region service reports an active session, and otherwise marks the
 * step finished. The step's own message attribute is the text recorded on failure. A JAXBException
 * while reading the node is logged and reported under onSystemError.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class CheckNoActiveSessionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CheckNoActiveSession> {

    public static final String STEP_NAME = "checkNoActiveSession";
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckNoActiveSessionStepExecutor.class);

    public CheckNoActiveSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

	@Override
	protected void execute(Node node) {
        try {
            // Get values from provided xml
            nodeToObject(node, MppPack.CheckNoActiveSession.class);
            RegionService regionService = serviceProvider.getRegionService();
            if (regionService.isActiveSession()) {
                // If onBusinessError is not STOP this call returns and control falls through to
                // markFinished, so the status then holds both the error entry and a finished
                // entry.
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, nodeObject.getMessage());
            }
            markFinished(STEP_NAME);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
	}

}
