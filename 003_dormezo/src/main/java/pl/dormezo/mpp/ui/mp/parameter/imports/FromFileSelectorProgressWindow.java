/*
 * Upload window for a selection file. It hands the file to a SelectImporter that reports to the
 * given handler, and it shows a hint label whose text depends on the handler's type.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.SelectImportResultHandler;
import pl.dormezo.mpp.imports.SelectImporter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class FromFileSelectorProgressWindow extends AbstractFileImporterProgressWindow {
    private static final long serialVersionUID = 7180730544758165040L;
    private static final Logger LOGGER = LoggerFactory.getLogger(FromFileSelectorProgressWindow.class);
    private Label uploadLabel;

    /**
     * Transient, so the handler is not part of the window's serialised state.
     */
    private transient SelectImportResultHandler handler;

    public FromFileSelectorProgressWindow(SelectImportResultHandler handler) {
        super(Messages.message("parametrization.common.filters.upload.title"));
        this.handler = handler;
        setLabel();
        setHeight(140, Unit.PIXELS);
    }

    @Override
    protected MassImporter initMassImporter() {
        LOGGER.info("selection import");
        // The importer is also kept in the inherited importer field besides being returned.
        importer = new SelectImporter(uploadedFilename, handler);
        return importer;
    }

    @Override
    protected String buttonImportMessage() {
        return Messages.message("parametrization.common.filters.load");
    }

    @Override
    protected void addExtraParameters(VerticalLayout layout) {
        // Besides adding the label, this turns on spacing for the inherited content layout rather
        // than for the passed layout.
        content.setSpacing(true);
        uploadLabel = new Label("");
        layout.addComponent(uploadLabel);
    }

    private void setLabel() {
        // The handler must be a SelectImportHandler, or the cast throws ClassCastException. A type
        // other than PARAMETER or FUNCTION leaves the label with its empty text.
        if (((SelectImportHandler) handler).getType() == SelectImportHandler.HandlerType.PARAMETER) {
            uploadLabel.setValue(Messages.message("parametrization.common.filters.chooseFile.parameters"));
        } else if (((SelectImportHandler) handler).getType() == SelectImportHandler.HandlerType.FUNCTION) {
            uploadLabel.setValue(Messages.message("parametrization.common.filters.chooseFile.functions"));
        }
    }
}
