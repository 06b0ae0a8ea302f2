/*
 * Imports a domain definition from the first entry of a step's zip archive. execute first checks
 * that the current profile has import and write rights. It then extracts that entry to a temporary
 * file under the work tmp directory and passes the file path and an ImportConfiguration to the
 * domain import facade. The result is turned into file statuses and error registrations on the
 * shared spImportStatus. The temporary file is deleted on every outcome, and resolveTmpFile stops
 * entry names from placing it outside the tmp directory's parent folder.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadDomainStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadDomain> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadDomainStepExecutor.class);

    public static final String STEP_NAME = "loadDomain";

    public LoadDomainStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {
        // This step always counts as a single unit of work, whatever the archive holds.
        spImportStatus.setHowManyToExecute(1);
        File outFile = null;
        try (ZipFile zipFile = openStepZip(node, MppPack.LoadDomain.class)) {
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Without rights the step is only marked and nothing is read from the archive; the
            // executed counter is not incremented on this path.
            if (!accessService.containsImportAndWriteRights(LoginHelper.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
            } else {
                controllProfile(STEP_NAME);

                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // Only the first entry is used; any further entries in the archive are ignored.
                ZipEntry entry = entries.nextElement();
                // The millisecond suffix keeps repeated imports of an entry with the same name
                // from reusing one file; for example, domain.xml becomes domain.xml-<millis>.
                outFile = resolveTmpFile(entry.getName() + "-" + System.currentTimeMillis());
                FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

                // The configuration carries the step's removeNotInFile flag and the current
                // profile code, and the step's progress listener is attached to it.
                DomainImportResult importResult = serviceProvider.getDomainImportFacade().importDomain(Paths.get(outFile.getAbsolutePath()),
                        new ImportConfiguration(nodeObject.isRemoveNotInFile(), LoginHelper.getCurrentProfileCode()).withProgressListener(progressListener));

                if (importResult.getImportStatus() == GeneralImportStatus.OK) {
                    spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
                } else {
                    // A failed import is reported through its message when it has one; the
                    // validation errors are shown only when there is no message. In both cases the
                    // failure is then handled under the onSystemError policy.
                    if (importResult.getMessage() != null) {
                        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", importResult.getMessage(), ImportStatus.FileImportStatus.Phase.IMPORT));
                    } else if (importResult.isValidationError()) {
                        presentCriticalErrors(importResult.getValidationResult().getValidationErrorMessages());
                    }
                    breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, "");
                }
                // Any errors now recorded under this step name in spImportStatus are checked
                // again, this time under the onBusinessError policy.
                String error = spImportStatus.getErrors(STEP_NAME);
                if (StringUtils.isNotBlank(error)) {
                    breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadDomain.validationError", error));
                }

                // This is also reached after a failed import, as long as the error handling above
                // returned normally.
                markFinished(STEP_NAME);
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
        } finally {
            // outFile is still null if the failure happened before extraction. Commons IO
            // deleteQuietly accepts null and swallows deletion failures.
            FileUtils.deleteQuietly(outFile);
        }
    }

    private static File resolveTmpFile(String name) throws IOException {
        // baseDir is the directory that contains the TMP_DIR prefix: TMP_DIR plus a dash is
        // normalised and its parent taken. target is TMP_DIR plus the entry-derived name,
        // normalised so that any .. segments are resolved. A name such as ../../x that climbs out
        // of baseDir fails the startsWith check and raises an IOException, which execute reports
        // as a zip error.
        Path baseDir = Paths.get(WorkDirUtils.TMP_DIR + "-").toAbsolutePath().normalize().getParent();
        Path target = Paths.get(WorkDirUtils.TMP_DIR + name).toAbsolutePath().normalize();
        if (baseDir == null || !target.startsWith(baseDir)) {
            throw new IOException("Invalid zip entry name: " + name);
        }
        return target.toFile();
    }

    protected void presentCriticalErrors(Set<XMLValidationMessage> criticalErrors) {
        // An empty set returns without registering anything, so a failed import with no messages
        // produces no business error from here.
        if (criticalErrors.size() == 0) {
            return;
        }
        StringBuilder errors = new StringBuilder();
        for (XMLValidationMessage xmlValidationMessage : criticalErrors) {
            LOGGER.warn(xmlValidationMessage.toString());
            if (errors.length() > 0) {
                errors.append("<br>");
            }
            // Each message becomes <level>-<message>, and the messages are joined with <br>; for
            // example, two messages give L1-m1<br>L2-m2. The message count goes into the headline
            // text and the joined list is passed as detail.
            errors.append(xmlValidationMessage.getLevel()).append('-').append(xmlValidationMessage.getMessage());

        }
        breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadDomain.errors", criticalErrors.size()), errors.toString());

    }
}
