/*
 * Deletes the functions named in a superpack deleteFunctions step. The step's XML node is bound to
 * MppPack.DeleteFunctions, and the overrides here read their error policies and leftSelected flag
 * from it. importToDBAction receives a file name, the code list and the delete-on-list flag, and
 * forwards a de-duplicated set of codes to the function import facade.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class DeleteFunctionsStepExecutor extends AbstractDeleteStepExecutor<MppPack.DeleteFunctions> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteFunctionsStepExecutor.class);

    public static final String STEP_NAME = "deleteFunctions";

    public DeleteFunctionsStepExecutor(ServiceProvider serviceProvider,
                                       ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void importToDBAction(String filename, List<String> codes, boolean deleteElementsOnList, ProgressListener progressListener) {
        // Copying into a LinkedHashSet drops duplicate codes but keeps their first-seen order, so
        // codes [A, B, A] reach the facade as {A, B}.
        Collection<FunctionImportResult> deleteResults = serviceProvider.getFunctionImportFacade().deleteFunctions(new LinkedHashSet(codes),
                deleteElementsOnList, progressListener);
        // The log compares the number of results returned with the size of the original list, so
        // with duplicate codes the two numbers can differ.
        LOGGER.debug(Messages.message("superpack.deleteFunction.result", deleteResults.size(), codes.size(), filename));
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
        // This binding fills nodeObject, which getOnSystemError, getOnBusinessError and
        // isDeleteOnListActive all read, so it must run before any of them.
        nodeToObject(node, MppPack.DeleteFunctions.class);
    }

    @Override
    protected boolean isDeleteOnListActive() {
        // The reported flag is the negation of leftSelected: it is true when the left option is
        // not selected.
        return !nodeObject.isLeftSelected();
    }
}
