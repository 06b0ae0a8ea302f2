/*
 * Imports regions from the spreadsheet carried in a superpack step archive. execute opens the
 * step's zip through openStepZip, extracts its first entry into the temporary work directory via
 * resolveEntryFile, checks it with validateFile, then runs a MassRegionImporter built by
 * initMassRegionImporter. Outcomes go to the shared spImportStatus. Success adds an IMPORT file
 * status and counts the single planned execution. Business and system failures are routed through
 * breakOrOnlyRegister with the node's onBusinessError or onSystemError setting.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.imports.region.RegionExcelValidator;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadRegionsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadRegions> {

    private static final Logger log = LoggerFactory.getLogger(LoadRegionsStepExecutor.class);

    public static final String STEP_NAME = "loadRegions";

    LoadRegionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void execute(Node node) {
        // The step plans exactly one unit of work, and the counter is incremented only on the
        // success branch, so a failed or refused step stays at 0 of 1.
        spImportStatus.setHowManyToExecute(1);
        try (ZipFile zipFile = openStepZip(node, MppPack.LoadRegions.class)) {
            // Only the first entry the archive enumerates is imported; any further entries are
            // ignored.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = resolveEntryFile(entry);
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);
            validateFile(outFile);
            final MassRegionImporter importer = initMassRegionImporter(outFile);
            importer.processUploadedFile();
            if (importer.getImportStatus().isSomethingWrong()) {
                // Only the fault info of the first file status is reported, even when the importer
                // recorded several.
                String msg = importer.getImportStatus().getFileImportStatusList().get(0).getFaultInfo();
                breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME, msg);
            } else {
                this.spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
                this.spImportStatus.incrementHowManyExecuted();
            }
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            breakOrOnlyRegister(this.nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        } catch (MissingRightsException e) {
            markNoRights(STEP_NAME);
        }
    }

    /**
     * Rejects entry names that are absolute or that climb out of the work directory after
     * normalisation: "a/../../r.xlsx" becomes "../r.xlsx" and is refused, while "regions.xlsx"
     * resolves to TMP_DIR + "regions.xlsx". Path.startsWith compares whole name elements, so
     * "..r.xlsx" passes. The returned file is built from the raw name, not the normalised one.
     */
    private static File resolveEntryFile(ZipEntry entry) throws IOException {
        Path entryPath = Paths.get(entry.getName()).normalize();
        if (entryPath.getRoot() != null || entryPath.startsWith("..")) {
            throw new IOException("Invalid zip entry name: " + entry.getName());
        }
        return new File(WorkDirUtils.TMP_DIR + entry.getName());
    }

    /**
     * A sheet the validator rejects is handed to breakOrOnlyRegister with the business-error
     * setting; if that call returns, execute goes on and imports the file.
     */
    private void validateFile(File regionExcelFile) throws IOException {
        RegionExcelValidator validator = new RegionExcelValidator();
        try (InputStream xlsInputStream = new FileInputStream(regionExcelFile)) {
            if (!validator.isFileCorrect(xlsInputStream)) {
                breakOrOnlyRegister(this.nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadRegions.validationError"));
            }
        }
    }

    private MassRegionImporter initMassRegionImporter(File outFile) {
        // The node's dontOverride flags are negated, so when dontOverrideRegions and
        // dontOverrideVersions are unset, the importer is told to override both.
        MassRegionImporter.Configuration importerConfiguration = MassRegionImporter.Configuration.createConfiguration(outFile.getAbsolutePath(), new RegionExcelReader(), null, !nodeObject.isDontOverrideRegions(), !nodeObject.isDontOverrideVersions());
        MassRegionImporter importer = new MassRegionImporter(importerConfiguration, serviceProvider.getRegionService(), serviceProvider.getAccessService());
        // Importer progress goes straight to the superpack's overall listener.
        importer.setProgressListener(progressListener);
        return importer;
    }

}
