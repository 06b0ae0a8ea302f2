/*
 * Deletes the parameters named in a superpack deleteParams step and logs how many were actually
 * removed. The step node is bound to MppPack.DeleteParams, and the error policies and leftSelected
 * flag are taken from it. importToDBAction hands a de-duplicated code set to the parameter import
 * facade. countRemovals then turns the returned results into a success count.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterRemovalResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class DeleteParametersStepExecutor extends AbstractDeleteStepExecutor<MppPack.DeleteParams> {
    public static final String STEP_NAME = "deleteParams";

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteParametersStepExecutor.class);

    public DeleteParametersStepExecutor(ServiceProvider serviceProvider,
                                        ProgressListener progressListener,
                                        IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void importToDBAction(String filename, List<String> codes, boolean deleteElementsOnList, ProgressListener progressListener) {
        // LinkedHashSet removes repeated codes while keeping their order. The log still reports
        // the raw list size as the requested count, so with duplicates it can exceed the number of
        // codes actually sent.
        Collection<ParameterRemovalResult> parameterRemovalResults = serviceProvider.getParameterImportFacade().deleteParameters(new LinkedHashSet(codes), deleteElementsOnList, progressListener);
        LOGGER.debug(Messages.message("superpack.deleteParam.result", countRemovals(parameterRemovalResults), codes.size(), filename));
    }

    /**
     * Counts the results whose status is exactly OK and logs the code and message of every other
     * one at debug level. For example, three results with statuses OK, ERROR, OK give 2 and one
     * log line. An empty collection gives 0.
     */
    private int countRemovals(Collection<ParameterRemovalResult> parameterRemovalResults) {
        int counter = 0;
        for (ParameterRemovalResult removalResult : parameterRemovalResults) {
            if (GeneralImportStatus.OK == removalResult.getStatus()) {
                counter++;
            } else {
                LOGGER.debug("couldn't remove:{}, error message:{}", removalResult.getParameterCode(), removalResult.getMessage());
            }
        }
        return counter;
    }

    @Override
    protected ErrorType getOnSystemError() {
        return nodeObject.getOnSystemError();
    }

    @Override
    protected ErrorType getOnBusinessError() {
        return nodeObject.getOnBusinessError();
    }

    @Override
    protected String getStepName() {
        return STEP_NAME;
    }

    @Override
    protected void nodeToObject(Node node) throws JAXBException {
        // Binds the node into MppPack.DeleteParams as nodeObject, which is the source for both
        // error policies and for the delete-on-list flag below.
        nodeToObject(node, MppPack.DeleteParams.class);
    }

    @Override
    protected boolean isDeleteOnListActive() {
        // Unlike the count of OK results above, this flag comes straight from the step XML: it is
        // true when leftSelected is false.
        return !nodeObject.isLeftSelected();
    }
}
