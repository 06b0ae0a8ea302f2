/*
 * Imports sandbox type definitions from a spreadsheet stored in a superpack step archive. execute
 * opens the step zip itself, parses the node into nodeObject, checks the SUPERPACK_IMPORT right
 * and a current profile, then hands the first entry to importSandbox. That method buffers the
 * entry in memory and runs the inner SandboxImporter, which adapts SandboxExcelImporter to
 * validate and save the data while reporting into this executor's spImportStatus. After the import
 * returns, errors collected under the step name decide whether a business error is also raised,
 * and the step is then counted as executed.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.sandbox.SandboxExcelImporter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class LoadSandboxStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadSandbox> {

    public static final String STEP_NAME = "loadSandbox";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadSandboxStepExecutor.class);

    public LoadSandboxStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {
        // Unlike the other load steps, the unit of work is registered before the rights check, so
        // a refused step still counts one planned execution.
        spImportStatus.setHowManyToExecute(1);
        try (ZipFile zipFile = new ZipFile(this.zipFileFullPath)) {
            nodeToObject(node, MppPack.LoadSandbox.class);
            if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)) {
                markNoRights(STEP_NAME);
                return;
            }
            // A missing profile is reported with the same message as both summary and detail; if
            // breakOrOnlyRegister returns, the import still proceeds.
            if (LoginHelper.getCurrentProfileCode() == null) {
                this.breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME,
                        Messages.message("sandbox.model.import.error.noProfile"), Messages.message("sandbox.model.import.error.noProfile"));
            }
            // Only the first enumerated entry is imported.
            ZipEntry entry = zipFile.entries().nextElement();
            importSandbox(zipFile, entry);
        } catch (ImportException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private void importSandbox(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (ByteArrayOutputStream baos = getOutputStream(zipFile.getInputStream(entry))) {
            SandboxImporter sandboxImporter = new SandboxImporter();
            sandboxImporter.setDetailProgressListener(detailProgressListener);
            sandboxImporter.setProgressListener(progressListener);
            sandboxImporter.importData(baos, serviceProvider.getSandboxTypesDefinitionService(), nodeObject.isRemoveNotInFile());
            // Collects whatever was registered under this step name during the import, including
            // errors the inner importer passed to breakOrOnlyRegister, and raises them again as
            // one validation error.
            String error = this.spImportStatus.getErrors(STEP_NAME);
            if (StringUtils.isNotBlank(error)) {
                breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadDomain.validationError", error));
            }
            // Reached whenever no exception escapes, so a step that only registered errors or the
            // empty-file warning is still marked finished and counted.
            markFinished(STEP_NAME);
            spImportStatus.incrementHowManyExecuted();
        }
    }

    /**
     * Copies the whole entry into memory and closes the source stream. Closing a
     * ByteArrayOutputStream has no effect, so the returned buffer stays readable.
     */
    private ByteArrayOutputStream getOutputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        IOUtils.copy(inputStream, result);
        inputStream.close();
        result.close();
        return result;
    }

    /**
     * Non-static so that it can reach nodeObject, spImportStatus and the registration helpers of
     * the enclosing executor.
     */
    private class SandboxImporter extends SandboxExcelImporter {
        /**
         * The service and the node's removeNotInFile flag are written into the inherited service
         * and removeOldTypes fields before validatedata is called.
         */
        public void importData(ByteArrayOutputStream baos, SandboxTypesDefinitionService service, boolean removeNotInFile) throws IOException {
            this.service = service;
            this.removeOldTypes = removeNotInFile;
            validatedata(baos);
            List<String> errors = getAllErrors();
            // An empty sheet takes precedence over errors: it only registers a warning, and
            // nothing is saved. Otherwise, with three errors, the summary carries the count 3 and
            // the detail joins them as "e1<br>e2<br>e3". Data is saved only when there are no
            // errors and the sheet is not empty.
            if (!errors.isEmpty() || isSandboxExcelEmpty()) {
                if (isSandboxExcelEmpty()) {
                    registerWarningStatus(STEP_NAME, Messages.message("sandbox.model.export.empty.error"));
                } else {
                    breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadSandbox.errors", errors.size()), StringUtils.join(errors, "<br>"));
                }
            } else {
                saveData();
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
            }
        }
    }
}
