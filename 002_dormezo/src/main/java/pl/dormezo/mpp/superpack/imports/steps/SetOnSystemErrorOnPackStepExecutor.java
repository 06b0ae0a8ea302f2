/*
 * Reads a setOnSystemErrorOnPack step from its XML node and stores the step's default value in the
 * PackNodes object given at construction. The value therefore lives outside this executor.
 * Anything holding the same PackNodes, such as the business-error sibling step built by the same
 * factory, works against that shared object. If the node cannot be unmarshalled, the failure is
 * logged and passed to breakOrOnlyRegister with the step's onSystemError setting and a readStep
 * message naming the node.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

/**
 * Executor kroku SetOnSystemErrorOnPack - bazowego kroku superpacka.
 *
 */

public class SetOnSystemErrorOnPackStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetOnSystemErrorOnPack> {

    public static final String STEP_NAME = "setOnSystemErrorOnPack";
    private static final Logger LOGGER = LoggerFactory.getLogger(SetOnSystemErrorOnPackStepExecutor.class);

    /**
     * Shared pack state received from the factory; this step writes into it instead of keeping the
     * setting locally.
     */
    private PackNodes packNodes;

    public SetOnSystemErrorOnPackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                              IntegerProgressListener detailProgressListener,
                                              PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener);
        this.packNodes = packNodes;
    }

    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetOnSystemErrorOnPack.class);
            // Runs only after nodeToObject returned without throwing; value() turns the
            // unmarshalled default setting into what setSystemErrorOnPack takes.
            packNodes.setSystemErrorOnPack(nodeObject.getDefaultValue().value());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), SetOnSystemErrorOnPackStepExecutor.STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}
