/*
 * Imports system roles and their rights from a file in a superpack step archive, provided the user
 * holds the SYSCONFIG_ROLES_W right. execute opens the step zip with openStepZip, extracts the
 * first entry into the temporary work directory via resolveEntryFile, and feeds its path to a
 * MassRoleImporter backed by the role and right services. The importer's status decides between
 * recording a successful IMPORT entry in the shared spImportStatus and reporting a business error.
 * Exceptions become system errors or a no-rights mark.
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
import pl.dormezo.mpp.imports.role.MassRoleImporter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadRolesAndRightsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadRolesAndRights> {

    public static final String STEP_NAME = "loadRolesAndRights";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadRolesAndRightsStepExecutor.class);

    public LoadRolesAndRightsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(final Node node) {
        // The rights check runs before the step registers its unit of work, so a refused step adds
        // nothing to the execution count.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_W.name())) {
            markNoRights(STEP_NAME);
            return;
        }
        spImportStatus.setHowManyToExecute(1);

        try (ZipFile zipFile = openStepZip(node, MppPack.LoadRolesAndRights.class)) {
            // Only the first enumerated entry is imported; further entries are ignored.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = resolveEntryFile(entry);
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

            MassRoleImporter massRoleImporter = new MassRoleImporter(outFile.getAbsolutePath(), serviceProvider.getSystemRoleService(), serviceProvider.getRightService(), null);

            // Adapts the importer's progress to the superpack listener. Only the three phases
            // named roles-rights, roles and rights are forwarded, each against a fixed total of 3.
            // The importer's own totals and the single-argument callback are dropped.
            massRoleImporter.setProgressListener(new ProgressListener() {
                @Override
                public void nextFile(String filename, int totalFiles) {
                    if ("roles-rights".equals(filename) || "roles".equals(filename) || "rights".equals(filename)) {
                        progressListener.nextFile(filename, 3);
                    }
                }

                @Override
                public void nextFile(String filename) {

                }
            });
            massRoleImporter.processUploadedFile();
            ImportStatus importStatus = massRoleImporter.getImportStatus();
            if (importStatus.isSomethingWrong()) {
                // Only the first file status's fault info becomes the reported message.
                String msg = importStatus.getFileImportStatusList().get(0).getFaultInfo();
                breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME, msg);
            } else {
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
                spImportStatus.incrementHowManyExecuted();
            }

        } catch (ImportException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        } catch (MissingRightsException e) {
            markNoRights(STEP_NAME);
        }
    }

    /**
     * Refuses absolute names and names that normalise to a leading ".." element, such as
     * "x/../../r.zip". An accepted entry is placed under TMP_DIR using its raw name.
     */
    private static File resolveEntryFile(ZipEntry entry) throws IOException {
        Path entryPath = Paths.get(entry.getName()).normalize();
        if (entryPath.getRoot() != null || entryPath.startsWith("..")) {
            throw new IOException("Invalid zip entry name: " + entry.getName());
        }
        return new File(WorkDirUtils.TMP_DIR + entry.getName());
    }
}
