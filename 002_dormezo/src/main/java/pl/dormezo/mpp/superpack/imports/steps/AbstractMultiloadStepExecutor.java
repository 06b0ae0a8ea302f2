/*
 * Runs a superpack step that loads several files, each into a named version of one region, then
 * puts the region back on the version that was current before the step. execute reads the step
 * settings, saves the current version, checks the profile's read right and looks up the region.
 * checkAndSetVersion then walks the paired getFiles and getVersions arrays, switching to each
 * version when it is not active for the user and calling the subclass's executeLoad. The finally
 * block restores the saved version on every path once that version was obtained.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.IOException;
import java.util.Objects;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.utils.Messages;

public abstract class AbstractMultiloadStepExecutor<T> extends AbstractLoadsStepExecutor<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMultiloadStepExecutor.class);
    protected String fullPath;

    public AbstractMultiloadStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node unmnarshalled) {
        RegionService regionService = serviceProvider.getRegionService();
        RegionVersionDto current = null;
        try {
            nodeToObject(unmnarshalled);
            // The current version is captured before the rights check, so even the no-rights
            // return below passes through finally and reapplies it.
            current = PackUtils.getCurrentVersion(regionService, getRegion());
            AccessByProfileService accessService = serviceProvider.getAccessService();
            if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
                markNoRights(getName());
                return;
            }

            RegionDto currentRegion = regionService.getByCode(getRegion());
            // A missing region is registered as a business error, and no file is loaded.
            if (Objects.isNull(currentRegion))
                breakOrOnlyRegister(getOnBusinessError(), getName(),
                        Messages.message("superpack.setVersion.noRegion", getRegion()));
            else
                checkAndSetVersion(regionService, currentRegion);
        } catch (JAXBException ex) {
            LOGGER.error("", ex);
            breakOrOnlyRegister(getOnSystemError(), getName(),
                    Messages.message("superpack.commonStep.readStep", unmnarshalled.getNodeName(), ex.getMessage()));
        } catch (IOException ex) {
            LOGGER.error("", ex);
            breakOrOnlyRegister(getOnSystemError(), getName(),
                    Messages.message("superpack.laodSteps.zipError", unmnarshalled.getNodeName(), ex.getMessage()));
        } finally {
            // current stays null when reading the node or fetching the version fails, and then
            // nothing is restored.
            if (Objects.nonNull(current))
                PackUtils.setVersion(regionService, current);
        }
    }

    protected abstract void nodeToObject(Node unmnarshalled) throws JAXBException;

    protected abstract ErrorType getOnSystemError();

    protected abstract ErrorType getOnBusinessError();

    protected abstract String getRegion();

    protected abstract String getName();

    protected abstract String[] getFiles();

    protected abstract String[] getVersions();

    /**
     * Files and versions are paired by index, so getVersions must have at least as many items as
     * getFiles. Progress counts every file, including those whose version is not found. For
     * example, three files with one unknown version give three executed and two loads.
     */
    private void checkAndSetVersion(RegionService regionService, RegionDto currentRegion) throws JAXBException, IOException {
        String[] files = getFiles();
        String[] versions = getVersions();
        spImportStatus.setHowManyToExecute(files.length);
        for (int i = 0; i < files.length; i++) {
            RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), versions[i]);
            if (version == null) {
                breakOrOnlyRegister(getOnBusinessError(), getName(),
                        Messages.message("superpack.setVersion.noVersion", versions[i]));
            } else {
                checkIfNotActiveAndSet(regionService, version, files[i]);
            }
            spImportStatus.incrementHowManyExecuted();
        }
        markFinished(getName());
    }

    private void checkIfNotActiveAndSet(RegionService regionService, RegionVersionDto version, String file) throws JAXBException, IOException {
        // Switches only when the version is not active for the current user; otherwise it records
        // an error entry naming the version number. executeLoad runs in both branches, against
        // whichever version is then set.
        if (regionService.isNotActiveVersionForUser(version.getId(), LoginHelper.getCurrentUserName())) {
            PackUtils.setVersion(regionService, version);
        } else {
            spImportStatus.addFileStatus(
                    new ImportStatus.FileImportStatus(getName(),
                            Messages.message("superpack.setVersion.isActive", version.getNumber()),
                            false, ImportStatus.FileImportStatus.Phase.IMPORT,
                            ImportStatus.FileImportStatus.Status.ERROR));
        }
        executeLoad(file);
    }

    protected abstract void executeLoad(String file) throws JAXBException, IOException;

    /**
     * Marshals a JAXB-annotated object into a fresh DOMResult and returns the resulting DOM node,
     * the same kind of Node that execute accepts.
     */
    Node objectToNode(Object obj) {
        DOMResult res = new DOMResult();
        JAXB.marshal(obj, res);
        return res.getNode();
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

}
