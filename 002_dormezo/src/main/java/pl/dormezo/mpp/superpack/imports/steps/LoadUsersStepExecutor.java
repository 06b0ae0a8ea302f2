/*
 * Runs one superpack step that copies the first zip entry into the temporary work directory, hands
 * that file's path to MassUserImporter, and maps the importer's status onto the pack status.
 * Exceptions from the importer, node read errors and zip errors are handled through the step's
 * onSystemError setting. Faults found in the data go through onBusinessError. The extracted file
 * is deleted in the finally block whatever the outcome.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.user.MassUserImporter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Step loadUsers: imports users from the first entry (an Excel file) of the step's zip through
 * MassUserImporter. It needs SYSCONFIG_USERS_W, checked before the zip is opened; the step counts as
 * one item.
 */
public class LoadUsersStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadUsers> {

    public static final String STEP_NAME = "loadUsers";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadUsersStepExecutor.class);

    public LoadUsersStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                 IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        // This check runs before setHowManyToExecute, so a user without the right leaves the step
        // uncounted and no zip is opened.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_W.name())) {
            markNoRights(STEP_NAME);
            return;
        }
        spImportStatus.setHowManyToExecute(1);
        // Declared outside the try so the finally block can delete it. It stays null if the
        // failure comes before extraction, and deleteQuietly accepts null.
        File outFile = null;
        try (ZipFile zipFile = openStepZip(node, MppPack.LoadUsers.class)) {
            // Only the first entry is imported; any further entries in the zip are not read.
            ZipEntry entry = zipFile.entries().nextElement();
            // The entry name is checked before anything is written to disk.
            outFile = resolveEntryFile(entry);
            // The importer reads from a file path, so the entry is copied out to a real file
            // first.
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

            MassUserImporter importer = new MassUserImporter(outFile.getAbsolutePath(), serviceProvider.getUsersService(),
                    serviceProvider.getSystemRoleService(), null);
            importer.setProgressListener(progressListener);
            importer.processUploadedFile();
            ImportStatus importStatus = importer.getImportStatus();
            // An exception recorded inside the importer's status is handled as a system error,
            // even though no exception reached this method.
            if (importStatus.getException() != null) {
                breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, importStatus.getException().getMessage());
            } else if (importStatus.isSomethingWrong()) {
                // Only the first file status's fault info is reported.
                String msg = importStatus.getFileImportStatusList().get(0).getFaultInfo();
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, msg);
            } else {
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
                // Only this branch counts the step as executed, so the one expected item is
                // reached only on a clean import.
                spImportStatus.incrementHowManyExecuted();
            }
        } catch (ImportException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        } catch (MissingRightsException e) {
            markNoRights(STEP_NAME);
        } finally {
            FileUtils.deleteQuietly(outFile);
        }
    }

    /**
     * Absolute names and names that climb out of the temp directory are rejected.
     */
    private static File resolveEntryFile(ZipEntry entry) throws IOException {
        // normalize folds inner ".." segments, so a name like "a/../../x" becomes "../x" and is
        // caught by the startsWith test. Path.startsWith compares whole name elements, so a name
        // such as "..x" passes.
        Path entryPath = Paths.get(entry.getName()).normalize();
        if (entryPath.getRoot() != null || entryPath.startsWith("..")) {
            throw new IOException("Invalid zip entry name: " + entry.getName());
        }
        // The raw entry name, not the normalized path, is appended to TMP_DIR as text. For
        // example, "users.xlsx" gives TMP_DIR + "users.xlsx".
        return new File(WorkDirUtils.TMP_DIR + entry.getName());
    }
}
