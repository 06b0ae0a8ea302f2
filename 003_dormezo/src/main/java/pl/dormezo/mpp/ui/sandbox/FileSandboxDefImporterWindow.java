/*
 * Shows a fixed-size, non-closable dialog holding one Upload field whose received bytes go to the
 * given UploadSandboxDefListener. The constructor wires listeners onto the Upload built in
 * initBodyComponent. The caller's listener is both the receiver and a success listener. A second
 * success listener logs the file name and shows a notification, and a finished listener closes the
 * dialog. Cancel is the only other way out, because the window's close control is turned off.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.ui.Upload;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class FileSandboxDefImporterWindow extends DialogBox {
    private static final long serialVersionUID = 6154268003478995805L;
    private static final Logger log = LoggerFactory.getLogger(FileSandboxDefImporterWindow.class);

    private VerticalLayout mainContainer;
    private Upload upload;
    private Button buttonCancel;

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////////////////////////

    FileSandboxDefImporterWindow(UploadSandboxDefListener uploadListener) {
        // Relies on initBodyComponent having already assigned upload before this body runs. The
        // field has no initializer, so Java does not overwrite a value set during superclass
        // construction.
        upload.addSucceededListener(uploadListener);
        upload.setReceiver(uploadListener);
        upload.addFinishedListener(new Upload.FinishedListener() {

            private static final long serialVersionUID = 2692355105095808883L;

            // FinishedEvent is the Vaadin base of both the succeeded and the failed upload events,
            // so the dialog closes after any upload outcome.
            public void uploadFinished(final Upload.FinishedEvent event) {
                close();
            }
        });

        upload.addSucceededListener(new Upload.SucceededListener() {

            private static final long serialVersionUID = -72910634071271968L;

            public void uploadSucceeded(final Upload.SucceededEvent event) {
                log.debug("File " + event.getFilename() + " succesfully uploaded");
                Notification.show(Messages.message("sandbox.model.import.success"));
            }
        });
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("sandbox.model.import.title"));
        setWidth("500px");
        setHeight("220px");
        // With the close control off, the user leaves only through Cancel or by finishing an
        // upload.
        setClosable(false);
    }

    @Override
    protected Component initBodyComponent() {
        mainContainer = new VerticalLayout();
        mainContainer.setWidth("100%");
        mainContainer.setSpacing(true);
        mainContainer.addComponent(upload = new Upload());
        upload.setButtonCaption(Messages.message("common.import.imperative"));
        return mainContainer;
    }

    @Override
    protected List<Button> getButtons() {
        buttonCancel = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.cancel")).withClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                close();
            }
        }).build();
        return Collections.singletonList(buttonCancel);
    }
}
