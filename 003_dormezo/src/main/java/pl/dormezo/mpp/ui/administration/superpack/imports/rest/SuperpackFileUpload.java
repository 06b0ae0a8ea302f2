/*
 * Accepts a superpack zip at POST /superpack/upload, writes it into a fresh work directory and
 * runs the import synchronously with the non-UI service provider. The upload passes through
 * saveFiles and checkIfCorrectAndSave to importSuperpack. There, a private importer subclass turns
 * every dialog into an exception and every progress listener into a no-op. The resulting import
 * status becomes a plain-text report, returned with status 200, or with 500 when the import was
 * interrupted or the upload was rejected.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.rest;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.PropertiesController;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.imports.AbstractSuperpackGuiImporter;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Representation of service for superpack upload
 *
 */
@RestController
@RequestMapping("/superpack")
public class SuperpackFileUpload {

    private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackFileUpload.class);

    /**
     * Bound to the "guiServiceProvider" bean, whose event bus is null, so REST imports fire no
     * region version event.
     */
    private GuiServiceProvider guiServiceProvider;

    @Autowired
    public SuperpackFileUpload(@Qualifier("guiServiceProvider") GuiServiceProvider guiServiceProvider) {
        this.guiServiceProvider = guiServiceProvider;
    }

    @PostMapping(value = "/upload", consumes = "multipart/form-data")
    public ResponseEntity<String> upload(@RequestParam("file") MultipartFile inputFile) {
        String tmpDir = WorkDirUtils.createNewWorkDirectory();
        return importFiles(tmpDir, inputFile);
    }

    private ResponseEntity<String> importFiles(String tmpDir, MultipartFile inputFile) {
        try {
            PackNodes nodes = saveFiles(tmpDir, inputFile);
            PackImportStatus result = nodes.getImportStatus();
            StringBuilder msg = new StringBuilder();
            HttpStatus status;
            // Either interruption flag makes the response 500 and prefixes the report with the
            // localized interruption text, which includes the system message for system
            // interruptions; otherwise the status is 200 even when some steps failed.
            if (result.isInterruptedBySystem() || result.isInterruptedByUser()) {
                status = HttpStatus.INTERNAL_SERVER_ERROR;
                msg.append(Messages.message("superpack.dialog.result.processInterrupted", result.isInterruptedBySystem() ?
                        Messages.message("superpack.dialog.result.systemInterruption") + " " + result.getSystemMessage() :
                        Messages.message("superpack.dialog.result.userInterruption")));
            } else {
                status = HttpStatus.OK;
            }
            // With three steps of which two ran, the body continues "Steps:3" and "Executed:2",
            // then one line per step such as "name: OK" or "name: ERR - " followed by that step's
            // problems text.
            msg.append("\n Steps:").append(result.getHowManySteps());
            msg.append("\n Executed:").append(result.getHowManyExecuted());
            msg.append("\n Steps results:");
            for (PackImportStatus.StepStatus stepStatus : result.getStatuses()) {
                msg.append("\n").append(stepStatus.getStepName()).append(": ").append(stepStatus.isSucceed() ? "OK" : "ERR - " + stepStatus.getProblemsString());
            }
            ResponseEntity<String> response = new ResponseEntity<>(msg.toString(), status);
            LOGGER.info("" + response.getStatusCode());
            LOGGER.info(response.getBody());
            return response;
        } catch (IOException | HyperonRuntimeException e) {
            LOGGER.error("", e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


    private PackNodes saveFiles(String tmpDir, MultipartFile inputFile) throws IOException {
        // A missing or empty part is refused with a HyperonRuntimeException, which importFiles
        // turns into a 500 response.
        if (inputFile != null && !inputFile.isEmpty()) {
            return checkIfCorrectAndSave(tmpDir, inputFile.getOriginalFilename(), inputFile);
        }
        throw new HyperonRuntimeException("'file' header element must define imported superpack");
    }

    private PackNodes checkIfCorrectAndSave(String tmpDir, String fileName, MultipartFile inputFile) throws IOException {
        // The check is case-sensitive, so a name ending in ".ZIP" is refused.
        if (fileName.endsWith(".zip")) {
            // only the last name element is used, so the file stays inside the work directory
            Path path = Paths.get(tmpDir, Paths.get(fileName).getFileName().toString());
            FileUtils.copyInputStreamToFile(inputFile.getInputStream(), path.toFile());
            LOGGER.info("File uploaded to {}", path.toAbsolutePath());
            return importSuperpack(path.toAbsolutePath());
        }
        throw new HyperonRuntimeException("Incorrect file - must be zip");
    }

    private PackNodes importSuperpack(Path absolutePath) {
        // Runs the whole import before returning, then hands back the node tree that the
        // importer's execute stored.
        RestSuperpackImporter importer = new RestSuperpackImporter(new SuperpackFile(absolutePath.toString()), guiServiceProvider);
        importer.importSuperpack();
        return importer.getNodes();
    }


    /**
     * Returns the filename parameter of the first Content-Disposition header, or null when there
     * is none. For form-data; name="file"; filename="pack.zip" the third piece starts with
     * filename and splits on = into two parts; trimming and removing the quotes then yields
     * pack.zip.
     */
    public static String parseFileName(MultivaluedMap<String, String> headers) {

        String[] contentDispositionHeader = headers.getFirst("Content-Disposition").split(";");

        String[] tmp = null;
        for (String name : contentDispositionHeader) {
            if ((name.trim().startsWith("filename"))) {
                tmp = name.split("=");
                return tmp[1].trim().replaceAll("\"", "");
            }
        }
        return null;
    }

    /**
     * Importer for uploads with no UI: dialogs become exceptions, progress reporting is dropped,
     * and execute keeps the node tree for the caller.
     */
    private final class RestSuperpackImporter extends AbstractSuperpackGuiImporter {

        /**
         * Set by execute before the import runs, so it is available even when the import fails
         * with a PackImportException.
         */
        PackNodes nodes;

        private RestSuperpackImporter(SuperpackFile superpackFile, GuiServiceProvider guiServiceProvider) {
            super(superpackFile, guiServiceProvider);
        }

        public PackNodes getNodes() {
            return nodes;
        }

        /**
         * Entering properties needs a dialog, so an import that reaches this point is aborted with
         * an exception.
         */
        public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController propertiesController) {
            throw new HyperonRuntimeException("Properties cannot be used in this import way");
        }

        public void presentPropertiesErrors(List<String> problems) {
            throw new HyperonRuntimeException("Properties cannot be used in this import way");
        }

        @Override
        public void presentProblemMessageAndStop(String message) {
            // The problem message becomes the exception text instead of being shown to a user.
            throw new HyperonRuntimeException(message);
        }

        @Override
        protected ProgressListener initProgressListener() {
            // Progress callbacks have no screen to update, so both listeners ignore every call.
            return new ProgressListener() {
                @Override
                public void nextFile(String filename, int totalFiles) {
                    // Gui action required. Nothing to do so.
                }

                @Override
                public void nextFile(String filename) {
                    // Gui action required. Nothing to do so.
                }
            };
        }

        @Override
        protected IntegerProgressListener initDetailProgressListener() {
            return new IntegerProgressListener() {
                @Override
                public void nextStep(int current, int overall) {
                    // Gui action required. Nothing to do so.
                }
            };
        }

        protected void execute(PackNodes packNodes) {
            try {
                this.nodes = packNodes;
                packNodes.execute(superpackFile);
            } catch (PackImportException e) {
                // A PackImportException is recorded as a system interruption with its message,
                // which importFiles reports as a 500; any other failure is rethrown as an
                // MpException with a localized message.
                packNodes.setInteruptedBySystem(e.getMessage());
            } catch (Exception e) {
                throw new MpException(Messages.message("superpack.dialog.processProblem", e.getMessage()));
            }

        }
    }
}
