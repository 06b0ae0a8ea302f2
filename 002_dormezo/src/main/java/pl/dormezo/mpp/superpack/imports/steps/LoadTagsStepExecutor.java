/*
 * Imports tags as categories from a file in a superpack step archive, provided the user holds the
 * SUPERPACK_IMPORT right. execute opens the configured zip directly, takes its first entry, parses
 * the node into nodeObject, extracts the entry to the temporary work directory, and runs a
 * MassCategoryImporter built by initMassCategoryImporter against the category import facade. A
 * clean importer status records an IMPORT entry and counts the single planned execution in
 * spImportStatus. Otherwise the errors for the extracted file go to breakOrOnlyRegister.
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
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.category.MassCategoryImporter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadTagsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadTags> {

    public static final String STEP_NAME = "loadTags";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadTagsStepExecutor.class);

    public LoadTagsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        // Rights are checked before the unit of work is registered, so a refused step adds nothing
        // to the count.
        if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT.name())) {
            markNoRights(STEP_NAME);
            return;
        }
        spImportStatus.setHowManyToExecute(1);

        try (ZipFile zipFile = new ZipFile(this.zipFileFullPath)) {
            // Only the first enumerated entry is used, and its name is checked before the node is
            // parsed or anything is written.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = resolveEntryFile(entry);
            nodeToObject(node, MppPack.LoadTags.class);

            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

            final MassCategoryImporter importer = initMassCategoryImporter(outFile);
            importer.processUploadedFile();
            // The fault info of every error recorded for the file is reported.
            if (importer.getImportStatus().isSomethingWrong()) {
                // Errors are looked up under the extracted file's bare name, such as "tags.xlsx"
                // for an entry "data/tags.xlsx".
                String msg = importer.getImportStatus().getErrors(outFile.getName());
                breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME, msg);
            } else {
                this.spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
                this.spImportStatus.incrementHowManyExecuted();
            }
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
     * Absolute names and names whose normalised form starts with a ".." element are refused;
     * "t/../../x.xlsx" normalises to "../x.xlsx" and fails. Accepted names are appended unchanged
     * to TMP_DIR.
     */
    private static File resolveEntryFile(ZipEntry entry) throws IOException {
        Path entryPath = Paths.get(entry.getName()).normalize();
        if (entryPath.getRoot() != null || entryPath.startsWith("..")) {
            throw new IOException("Invalid zip entry name: " + entry.getName());
        }
        return new File(WorkDirUtils.TMP_DIR + entry.getName());
    }

    private MassCategoryImporter initMassCategoryImporter(File outFile) {
        // The importer receives the absolute path of the extracted file and reports progress to
        // the superpack's overall listener.
        MassCategoryImporter importer = new MassCategoryImporter(outFile.getAbsolutePath(), serviceProvider.getCategoryImportFacade(), null);
        importer.setProgressListener(progressListener);
        return importer;
    }

}
