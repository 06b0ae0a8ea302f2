/*
 * Executes the rollBackSession step. It reads the node, asks WorkSessionService for the current
 * session, and rejects that session with the step's description. When no session is returned, a
 * warning is added to the pack status instead of an error, and the step is not marked finished. A
 * node that cannot be read is handled through onSystemError.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

/**
 * Step rollBackSession: rejects the current work session, so none of the changes made in it so far
 * are published. Without a session there is nothing to roll back; that is only a warning.
 */
public class RollBackSessionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.RollBackSession> {

    public static final String STEP_NAME = "rollBackSession";
    private static final Logger LOGGER = LoggerFactory.getLogger(RollBackSessionStepExecutor.class);

    public RollBackSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        try {
            // Fills nodeObject, which provides the description below and the error setting in the
            // catch block.
            nodeToObject(node, MppPack.RollBackSession.class);
            WorkSessionService workSessionService = serviceProvider.getWorkSessionService();
            // A null result means there is no active session, which leads to the warning branch.
            WorkSession workSession = workSessionService.getWorkSession(false);
            if (workSession != null) {
                // The session is rejected by its id, and the step's description goes along with
                // the rejection.
                workSessionService.rejectWorkSession(workSession.getId(), nodeObject.getDescription());
                markFinished(STEP_NAME);
            } else {
                // Only a warning is added: the step neither breaks the pack nor counts as
                // finished.
                spImportStatus.addWarning(Messages.message("superpack.rollBackSession.noActiveSession"));
            }
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}
