/*
 * Runs a superpack step that reads a zip of files listing codes and hands the codes found in each
 * file to a subclass for deletion. execute checks the import right, lets the subclass read its
 * settings from the step node, opens the zip at zipFileFullPath and binds a work session for the
 * loop. Every non-directory entry then goes through one shared CodeToDeleteImporter: first
 * isCorrect, then importFile, which calls back into importToDBAction. Validation failures and
 * exceptions are routed through breakOrOnlyRegister with the subclass's business or system
 * ErrorType, and the step is marked finished only when no entry failed validation.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.SelectImporter;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.utils.Messages;

public abstract class AbstractDeleteStepExecutor<T> extends AbstractLoadsStepExecutor<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteFunctionsStepExecutor.class);

    public AbstractDeleteStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node unmnarshalled) {
        // Returns before the try when the right is missing, so neither the zip nor the session is
        // touched and the finally block does not run.
        if(!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)){
            markNoRights(getStepName());
            return;
        }
        try {
            // Step settings are unmarshalled before the zip is opened, so they are known even when
            // it cannot be. A JAXBException here aborts the step without touching the zip contents.
            nodeToObject(unmnarshalled);
            try (ZipFile zipFile = new ZipFile(zipFileFullPath)) {
                WorkSessionService workSessionService = serviceProvider.getWorkSessionService();
                WorkSession session = workSessionService.getWorkSession(true);
                // The session stays bound for the whole entry loop; finally unbinds it on every
                // outcome of the try, including a JAXBException raised before binding.
                SessionManager.bind(session);
                LOGGER.debug("session bound: {}", session);

                detailProgressListener.nextStep(0, -1);
                // One importer serves all entries, so its import status accumulates records across
                // every file checked in this loop.
                CodeToDeleteImporter importer = new CodeToDeleteImporter();
                int howManyErrors = 0;
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                    ZipEntry zipEntry = entries.nextElement();
                    if(zipEntry.isDirectory())
                        continue;
                    LOGGER.info("\t {} file={}/{}", getStepName(), zipEntry.getName(), zipEntry.getSize());
                    // Each entry's stream is opened twice, once to validate and once to import,
                    // because each helper closes the stream it reads.
                    boolean valid = isValid(zipFile, importer, zipEntry);
                    if (valid) {
                        importFile(zipFile, importer, zipEntry);
                    } else {
                        howManyErrors++;
                        // The fault text comes from the newest entry in the shared importer's
                        // status list.
                        String msg = importer.getImportStatus().getFileImportStatusList()
                                .get(importer.getImportStatus().getFileImportStatusList().size() - 1).getFaultInfo();
                        breakOrOnlyRegister(getOnBusinessError(), getStepName(), msg);
                    }
                }
                // Only validation failures are counted; import errors recorded inside importFile
                // do not stop the step from being marked finished.
                if (howManyErrors == 0) {
                    markFinished(getStepName());
                }
            }
        } catch (ImportException ex) {
            LOGGER.error("", ex);
            breakOrOnlyRegister(getOnSystemError(), getStepName(), ex.getMessage());
        } catch (JAXBException ex) {
            LOGGER.error("", ex);
            breakOrOnlyRegister(getOnSystemError(), getStepName(),
                    Messages.message("superpack.commonStep.readStep", unmnarshalled.getNodeName(), ex.getMessage()));
        } catch (IOException ex) {
            // IOException covers both opening the zip and opening the entry streams; all three
            // catch branches use the system ErrorType.
            LOGGER.error("", ex);
            breakOrOnlyRegister(getOnSystemError(), getStepName(),
                    Messages.message("superpack.laodSteps.zipError", unmnarshalled.getNodeName(), ex.getMessage()));
        } finally {
            SessionManager.unbind();
        }
    }

    private void importFile(ZipFile zipFile, CodeToDeleteImporter importer, ZipEntry zipEntry) throws IOException {
        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            importer.importFile(inputStream, zipEntry.getName(), isDeleteOnListActive());
        }
    }

    private boolean isValid(ZipFile zipFile, CodeToDeleteImporter importer, ZipEntry zipEntry) throws IOException {
        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            return importer.isCorrect(inputStream, zipEntry.getName());
        }
    }

    /**
     * Passed unchanged to importToDBAction as deleteElementsOnList for every entry.
     */
    protected abstract boolean isDeleteOnListActive();

    /**
     * Fills the step's settings from the node; a JAXBException from it is reported with the
     * readStep message and stops the step before the zip opens.
     */
    protected abstract void nodeToObject(Node node) throws JAXBException;

    protected abstract String getStepName();

    /**
     * ErrorType for exceptions; getOnBusinessError is used instead for entries that fail
     * validation.
     */
    protected abstract ErrorType getOnSystemError();

    protected abstract ErrorType getOnBusinessError();

    /**
     * Receives the file name, the codes the importer found in that file, the delete-on-list flag
     * and the executor's progress listener.
     */
    protected abstract void importToDBAction(String fileName, List<String> codes2BeDeleted,
                                             boolean deleteElementsOnList, ProgressListener progressListener);

    /**
     * Declared as an inner rather than static class, so it can call the enclosing executor's
     * importToDBAction and reach its progressListener and spImportStatus.
     */
    class CodeToDeleteImporter extends SelectImporter {

        CodeToDeleteImporter() {
            super("",null);
        }

        boolean isCorrect(InputStream isIs, String fileName) {
            if (incorrectFileFormat(isIs, fileName)) {
                LOGGER.info(importStatus.getErrors(fileName));
                return false;
            }
            return true;
        }

        void importFile(InputStream isIs, String fileName, boolean deleteElementsOnList) {
            try {
                this.importAction(isIs, fileName);
                AbstractDeleteStepExecutor.this.importToDBAction(fileName,
                        this.getFoundList(), deleteElementsOnList,AbstractDeleteStepExecutor.this.progressListener);
            } catch (IOException ex) {
                // An IOException while parsing skips importToDBAction for this file. It is
                // recorded as an import-phase error in the step's own status rather than the
                // importer's, and is not rethrown, so the loop moves on to the next entry.
                AbstractDeleteStepExecutor.this.spImportStatus.addFileStatus(
                        new ImportStatus.FileImportStatus(fileName, ex, "", ImportStatus.FileImportStatus.Phase.IMPORT,
                                ImportStatus.FileImportStatus.Status.ERROR));
            }

        }

    }
}
