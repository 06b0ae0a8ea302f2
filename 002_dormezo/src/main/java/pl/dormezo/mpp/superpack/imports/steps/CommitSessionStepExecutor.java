/*
 * Publishes the current work session as the commit step of a pack. It looks up the session and
 * asks the work-session service to validate its region versions. Only when they are valid does it
 * publish the session through the facade with the step's description and then mark the step
 * finished. Invalid versions are reported under onBusinessError, while a missing session only adds
 * a warning.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class CommitSessionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CommitSession> {

    public static final String STEP_NAME = "commitSession";
    private static final Logger LOGGER = LoggerFactory.getLogger(CommitSessionStepExecutor.class);

    public CommitSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

	@Override
	protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.CommitSession.class);
            WorkSessionService workSessionService = serviceProvider.getWorkSessionService();
            // A null result means there is no session to publish; that branch adds a plain warning
            // and neither fails nor marks the step finished.
            WorkSession workSession = workSessionService.getWorkSession(false);
            if (workSession != null) {
                RegionVersionValidationResult validationResult = workSessionService.checkRegionVersion(workSession.getId());
                if (validationResult.isValid()) {
                    // Publishing gets a FakeProcessProgressListener, so this step forwards no
                    // progress to progressListener or detailProgressListener.
                    serviceProvider.getFacade().publishWorkSession(workSession.getId(), nodeObject.getDescription(), null, new FakeProcessProgressListener());
                    markFinished(STEP_NAME);
                } else {
                    // If onBusinessError is STOP this throws; otherwise the step ends without a
                    // finished entry.
                    breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.commitSession.regionsInvalid"));
                }
            } else {
                spImportStatus.addWarning(Messages.message("superpack.commitSession.noActiveSession"));
            }
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
	}

}
