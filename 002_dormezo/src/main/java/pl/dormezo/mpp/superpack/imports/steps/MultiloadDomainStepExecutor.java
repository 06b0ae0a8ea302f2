/*
 * Gives the multi-load base class this step's files, versions, region and error settings. It
 * performs a single load by building an in-memory LoadDomain step and running a new
 * LoadDomainStepExecutor on it. Each child load writes to its own fresh ImportStatus. That
 * status's file statuses and warnings are then copied into the shared superpack status.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * Step multiLoadDomain: loads each zip of its "files" attribute with a LoadDomain step into the version of
 * the same position in "versions", of the region named in its filter. Each load runs with the
 * step's own error settings; what it records is added to this step's status.
 */
public class MultiloadDomainStepExecutor extends AbstractMultiloadStepExecutor<MppPack.MultiLoadDomain> {

    public static final String STEP_NAME = "multiLoadDomain";

    public MultiloadDomainStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void nodeToObject(Node unmarshalled) throws JAXBException {
        nodeToObject(unmarshalled, MppPack.MultiLoadDomain.class);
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
    protected String getRegion() {
        // The region comes from the step's filter text, not from an attribute of its own.
        return PackUtils.getMultiLoadRegion(nodeObject.getFilter());
    }

    @Override
    protected String getName() {
        return STEP_NAME;
    }

    @Override
    protected String[] getFiles() {
        // Items are trimmed and empty ones dropped, so "a.zip, b.zip" yields two names.
        return PackUtils.splitList(nodeObject.getFiles());
    }

    @Override
    protected String[] getVersions() {
        return PackUtils.splitList(nodeObject.getVersions());
    }

    @Override
    protected void executeLoad(String file) {
        MppPack.LoadDomain load = new MppPack.LoadDomain();
        load.setFile(file);
        load.setOnBusinessError(nodeObject.getOnBusinessError());
        load.setOnSystemError(nodeObject.getOnSystemError());
        // removeNotInFile is passed on only by this multi-load; the functions and parameters
        // variants have no such setting.
        load.setRemoveNotInFile(nodeObject.isRemoveNotInFile());
        LoadDomainStepExecutor loader = new LoadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener);
        ImportStatus loadStatus = new ImportStatus();
        // A separate status per load keeps the child's counters apart. Only its file statuses and
        // warnings are merged below, so the child's executed counts never reach this step's
        // status.
        loader.setImportStatus(loadStatus);
        // The file name is appended to fullPath as plain text, with no separator added.
        loader.setZipFileFullPath(fullPath + file);
        try {
            // The built step goes through objectToNode, so the child executor reads it the same
            // way as a step taken from the pack XML.
            loader.execute(objectToNode(load));
        } finally {
            // This runs in finally, so whatever the child recorded is kept even when its execution
            // throws.
            spImportStatus.addAll(loadStatus.getFileImportStatusList());
            loadStatus.getWarnings().forEach(spImportStatus::addWarning);
        }
    }
}
