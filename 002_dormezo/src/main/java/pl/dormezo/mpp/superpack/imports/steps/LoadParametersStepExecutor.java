/*
 * Imports parameter files from a step's zip archive one entry at a time through a single
 * StreamParameterImporter. Each non-directory entry is announced to the progress listener and
 * streamed into the importer. Any errors the importer added to spImportStatus are reported under
 * the onBusinessError policy before the next entry is read. Exceptions from opening the archive or
 * from importing are handled under the onSystemError policy.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.StreamParameterImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class LoadParametersStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadParams> {

    public static final String STEP_NAME = "loadParams";

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadParametersStepExecutor.class);

    LoadParametersStepExecutor(ServiceProvider serviceProvider,
                               ProgressListener progressListener,
                               IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {
        try (ZipFile zipFile = openStepZip(node, MppPack.LoadParams.class)) {
            // totalFiles comes from countEntries and is passed unchanged as the total in every
            // nextFile call.
            int totalFiles = countEntries(zipFile);
            // The importer reads nodeObject's onSystemError, so it is created only after
            // openStepZip has been given the step node and its class.
            StreamParameterImporter importer = createImporter();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // This is the baseline for spotting errors the importer adds. After reporting, the
            // errors are cleared and the baseline is reset, so each file's errors are reported
            // once; for example, errors from file 2 are not reported again after file 3.
            int errorsBefore = spImportStatus.getErrorsCount();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                LOGGER.info("\t parameter file={}/{}", entry.getName(), entry.getSize());
                progressListener.nextFile(entry.getName(), totalFiles);
                importParameter(importer, zipFile, entry);
                if (errorsBefore != spImportStatus.getErrorsCount()) {
                    breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, spImportStatus.getErrors(STEP_NAME));
                    spImportStatus.clearErrors();
                    errorsBefore = spImportStatus.getErrorsCount();
                }
            }
            markFinished(STEP_NAME);
        } catch (ImportException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private StreamParameterImporter createImporter() {
        // The last argument is true only when onSystemError is STOP. The importer receives
        // spImportStatus directly, and that is where the per-entry error check finds its errors.
        return new StreamParameterImporter(serviceProvider.getParameterImportFacade(),
                serviceProvider.getParameterExcelImportService(),
                detailProgressListener,
                spImportStatus,
                nodeObject.getOnSystemError() == ErrorType.STOP);
    }

    private void importParameter(StreamParameterImporter importer, ZipFile zipFile, ZipEntry entry) throws IOException {
        // Each entry's stream is closed once importData returns or throws, and the step's
        // configured file value is passed along with it.
        try (InputStream paramStream = zipFile.getInputStream(entry)) {
            importer.importData(paramStream, nodeObject.getFile());
        }
    }
}
