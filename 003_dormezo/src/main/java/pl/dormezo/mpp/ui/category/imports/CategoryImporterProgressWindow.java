/*
 * Progress window for importing categories from an uploaded file. The constructor only stores the
 * import facade and the result handler. initMassImporter combines them with the inherited
 * uploadedFilename into a MassCategoryImporter, which the base class then runs.
 */
package pl.dormezo.mpp.ui.category.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.imports.category.MassCategoryImporter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class CategoryImporterProgressWindow extends AbstractFileImporterProgressWindow {
    private static final long serialVersionUID = -6141631837947375710L;
    private static final Logger logger = LoggerFactory.getLogger(CategoryImporterProgressWindow.class);
    /**
     * Both collaborators are transient, so Java serialization of the window skips them.
     */
    private transient ImportResultHandler handler;
    private transient CategoryImportFacade importFacade;

    public CategoryImporterProgressWindow(CategoryImportFacade importFacade, ImportResultHandler handler) {
        super(Messages.message("parametrization.tags.import.progressPopup.title"));
        this.importFacade = importFacade;
        this.handler = handler;
    }

    @Override
    protected MassImporter initMassImporter() {
        logger.info("categories import");
        // Reads uploadedFilename when this method is called, so the importer gets the file name
        // the base class holds at that moment.
        return new MassCategoryImporter(uploadedFilename, importFacade, handler);
    }
}
