/*
 * Fixes the order of a superpack import and leaves only presentation and running to subclasses.
 * importSuperpack is the entry point: without properties it runs processPack at once, while with
 * properties it stops after showing the form, and the subclass must call processPack later. Every
 * problem found here is reported through presentProblemMessageAndStop followed by a return, so
 * execute is reached only after pack.xml has passed its schema check.
 */
package pl.dormezo.mpp.superpack.imports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.exceptions.PackValidationException;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.xml.XMLValidator;

/**
 * The way from an uploaded superpack to running its steps: the upload must be a zip holding
 * pack.xml; when the pack defines properties, they are checked (schema/properties.xsd and their own
 * rules) and their values asked for, and the pack goes on with {@link #processPack()} once they
 * replace the placeholders; pack.xml is then checked against schema/mpp-pack.xsd and its steps are
 * handed to {@link #execute(PackNodes)}. Subclasses say how problems, the properties form and
 * progress are shown.
 */
public abstract class AbstractSuperpackImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSuperpackImporter.class);

    protected final SuperpackFile superpackFile;
    protected final ServiceProvider guiServiceProvider;

    public AbstractSuperpackImporter(SuperpackFile superpackFile, ServiceProvider serviceProvider) {
        this.superpackFile = superpackFile;
        this.guiServiceProvider = serviceProvider;
    }

    public void importSuperpack() {
        // Messages show only the file name, with any directory part of the upload path removed.
        String uploadedName = FilenameUtils.getName(superpackFile.getUploadedFilename());
        // The zip check comes first, so a non-zip upload is reported as a wrong format rather than
        // as a missing pack.xml.
        if (!superpackFile.isCorrectFileFormat()) {
            presentProblemMessageAndStop(message("superpack.dialog.incorrectFileFormat", uploadedName));
            return;
        }
        if (!superpackFile.isCorrectConfiguration()) {
            presentProblemMessageAndStop(message("superpack.dialog.noConfiguration", uploadedName, SuperpackFile.CONFIG_FILE));
            return;
        }
        try {
            // On this branch processPack is not called here; the subclass calls it once the values
            // are in place.
            if (superpackFile.isPropertiesToDefine()) {
                askForProperties();
            } else {
                processPack();
            }
        } catch (PackValidationException e) {
            LOGGER.error("", e);
            presentProblemMessageAndStop(e.getMessage());
        }
    }

    private void askForProperties() {
        // The property definitions are checked against their schema before PropertiesController
        // reads them, so the controller only parses a file that passed properties.xsd.
        String schemaProblem = validate(superpackFile.getPropertiesFile(), SuperpackFile.PROPERTIES_XSD);
        if (schemaProblem != null) {
            presentProblemMessageAndStop(message("superpack.dialog.incorrectPropertiesSchema", schemaProblem));
            return;
        }
        PropertiesController controller = new PropertiesController(superpackFile);
        try {
            // Only a valid definition reaches the form; otherwise the controller's problems are
            // shown instead, and processPack is not reached from here.
            if (controller.isValid()) {
                showPropertiesWindow(controller.getProperties(), controller);
            } else {
                presentPropertiesErrors(controller.getProblems());
            }
        } catch (IOException | JAXBException | ImportException e) {
            LOGGER.error("", e);
            presentProblemMessageAndStop(message("superpack.dialog.propertiesReadProblem", e.getMessage()));
        }
    }

    /**
     * Checks pack.xml (with any property values already in place) and runs its steps.
     */
    public void processPack() {
        // The check happens here and not in importSuperpack, so on the properties branch it sees
        // pack.xml after the values have replaced the placeholders.
        String schemaProblem = validate(superpackFile.getProcessFile(), SuperpackFile.CONFIG_XSD);
        if (schemaProblem != null) {
            presentProblemMessageAndStop(message("superpack.dialog.incorrectPackSchema", schemaProblem));
            return;
        }
        // Each call builds a new PackNodes with new listeners.
        execute(createPackNodes());
    }

    /**
     * Null when the file agrees with the schema, otherwise what is wrong.
     */
    private String validate(String file, String xsd) {
        // Any SAX or I/O failure, a missing file included, comes back as its message instead of an
        // exception; try-with-resources closes the stream either way.
        try (InputStream stream = new FileInputStream(file)) {
            XMLValidator.validate(stream, xsd);
            return null;
        } catch (SAXException | IOException e) {
            LOGGER.error("", e);
            return e.getMessage();
        }
    }

    /**
     * Both init hooks run on every call, and the result carries the full upload name for the pack
     * status.
     */
    protected PackNodes createPackNodes() {
        return new PackNodes(initProgressListener(), initDetailProgressListener(), guiServiceProvider,
                superpackFile.getUploadedFilename());
    }

    /**
     * Shows the message and ends the import.
     */
    public abstract void presentProblemMessageAndStop(String message);

    /**
     * Asks for the properties' values; once they are set in the controller's properties and
     * {@link PropertiesController#replacePropertiesInConfig()} has put them into pack.xml, the import
     * goes on with {@link #processPack()}.
     */
    public abstract void showPropertiesWindow(List<Properties.Property> properties, PropertiesController propertiesController);

    /**
     * Shows why the pack's property definitions are wrong; the import ends.
     */
    public abstract void presentPropertiesErrors(List<String> problems);

    protected abstract ProgressListener initProgressListener();

    protected abstract IntegerProgressListener initDetailProgressListener();

    /**
     * Runs the pack's steps (at once or in the background).
     */
    protected abstract void execute(PackNodes packNodes);
}
