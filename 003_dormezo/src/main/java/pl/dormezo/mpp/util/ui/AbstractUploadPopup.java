/*
 * Builds a modal, non-resizable, centered 700px upload window. initUploadPopup stacks an optional
 * parameters area from addExtraParameters, an Upload component and a separate import button, then
 * returns that layout. The Upload has no immediate mode and no caption of its own, so a transfer
 * starts only when the import button calls submitUpload. One FileUploadListener is both the
 * upload's receiver and its success listener. Subclasses supply the button caption and may add
 * parameters.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import pl.dormezo.mpp.util.ui.exportimport.UploadListener;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;

public abstract class AbstractUploadPopup extends Window {


    public AbstractUploadPopup(String caption) {
        super(caption);
    }

    /**
     * Build upload window
     * @param fileImporter object implements logic to parse and import file to system
     * @param id component id
     * @return layout with upload button
     */
    protected Layout initUploadPopup(UploadedFileImporter fileImporter, String id) {
        // Wraps the importer in an UploadListener, which this overload then passes on as a
        // FileUploadListener.
        return initUploadPopup(new UploadListener(fileImporter), id);
    }

    /**
     * Sets the window properties on this window itself but only returns the assembled layout.
     */
    protected Layout initUploadPopup(FileUploadListener fileUploadListener, String id) {
        setId(id);
        setModal(true);
        setResizable(false);
        center();
        this.setWidth(700f, Unit.PIXELS);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(false);
        verticalLayout.setStyleName("popup");

        VerticalLayout layout   = new VerticalLayout();
        layout.setMargin(false);
        layout.setSpacing(false);
        addExtraParameters(layout);
        verticalLayout.addComponent(layout);

        // The same object is passed twice, so FileUploadListener must implement both
        // Upload.Receiver and Upload.SucceededListener.
        Upload upload = createUploadComponent(fileUploadListener, fileUploadListener);
        verticalLayout.addComponent(upload);

        Button uploadButton = createUploadButton(upload);
        verticalLayout.addComponent(uploadButton);
        verticalLayout.setComponentAlignment(uploadButton, Alignment.MIDDLE_CENTER);

        return verticalLayout;
    }

    /**
     * Template method. Populate layout with extra parameters. It will be placed over upload window. Empty by default.
     * @param layout
     */
    protected void addExtraParameters(VerticalLayout layout) {
    }

    protected Button createUploadButton(Upload upload) {
        Button uploadButton = RedesignedComponentsFactory.mppButton(buttonImportMessage());
        uploadButton.setWidthUndefined();
        // The upload starts only from this click, since the Upload itself is not immediate.
        uploadButton.addClickListener((Button.ClickListener & java.io.Serializable) clickEvent->  upload.submitUpload()   );
        return uploadButton;
    }

    protected Upload createUploadComponent(Upload.Receiver receiver, Upload.SucceededListener succeededListener) {
        final Upload upload = new Upload();
        // Choosing a file does not start a transfer, and the null caption hides the component's
        // built-in button in favour of the separate import button.
        upload.setImmediateMode(false);
        upload.addStyleName("popup-upload");
        upload.setReceiver(receiver);
        upload.setWidth(100f, Unit.PERCENTAGE);
        upload.setButtonCaption(null);
        upload.addSucceededListener(succeededListener);
        return upload;
    }

    /**
     * Template method. Implement to load upload button.
     * @return button caption.
     */
    protected abstract String buttonImportMessage();

}
