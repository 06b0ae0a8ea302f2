/*
 * Handles the setOnBusinessErrorOnPack step. It reads the node, stores its defaultValue in the
 * PackNodes object shared with the pack run, and marks the step finished. Because the value lives
 * in that shared object, only steps handled after this one see it. A node that cannot be read is
 * handled through this step's own onSystemError setting.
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
 * Step setOnBusinessErrorOnPack: sets the onBusinessError that later steps without their own
 * attribute get.
 */
public class SetOnBusinessErrorOnPackStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetOnBusinessErrorOnPack> {

    public static final String STEP_NAME = "setOnBusinessErrorOnPack";
    private static final Logger LOGGER = LoggerFactory.getLogger(SetOnBusinessErrorOnPackStepExecutor.class);

    /**
     * Shared with the pack processing and passed in through the constructor; this step writes to
     * it and never reads it.
     */
    private final PackNodes packNodes;

    public SetOnBusinessErrorOnPackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                                IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener);
        this.packNodes = packNodes;
    }

    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetOnBusinessErrorOnPack.class);
            // The default is passed on as the string that value() returns.
            packNodes.setBusinessErrorOnPack(nodeObject.getDefaultValue().value());
            markFinished(STEP_NAME);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}
