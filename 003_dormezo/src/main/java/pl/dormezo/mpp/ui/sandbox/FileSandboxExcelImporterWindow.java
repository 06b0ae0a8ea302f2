/*
 * Shows a non-closable upload dialog for an Excel file delivered to an UploadSandboxListener, plus
 * a checkbox whose state is pushed straight to the presenter. initBodyComponent builds the Upload
 * and the checkbox. The constructor then stores the presenter and attaches the receiver, a success
 * listener that logs and notifies, and a finished listener that closes the dialog. The presenter,
 * not this window, holds the remove flag. If the box is never touched, no call is made and the
 * presenter keeps whatever value it already had.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.Upload;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class FileSandboxExcelImporterWindow extends DialogBox {
    private static final long serialVersionUID = 6154268003478995805L;
    private static final Logger log = LoggerFactory.getLogger(FileSandboxExcelImporterWindow.class);

    private transient SandboxTypesDefinitionPresenter presenter;
    private VerticalLayout mainContainer;
    private Upload upload;
    private Button buttonCancel;
    private CheckBox removeOldiesCheckBox;

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////////////////////////

    FileSandboxExcelImporterWindow(SandboxTypesDefinitionPresenter presenter, UploadSandboxListener uploadListener) {
        // Assigned here, after initBodyComponent has built the body. The checkbox listener reads
        // this field only when it fires, so this later assignment is still seen.
        this.presenter = presenter;
        // upload was created in initBodyComponent and, having no field initializer, keeps that
        // value through this constructor.
        upload.addSucceededListener(uploadListener);
        upload.setReceiver(uploadListener);
        upload.addFinishedListener(new Upload.FinishedListener() {

            private static final long serialVersionUID = 2692355105095808883L;

            // Runs for both successful and failed uploads, since both Vaadin events extend
            // FinishedEvent.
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
        setClosable(false);
    }

    @Override
    protected Component initBodyComponent() {
        mainContainer = new VerticalLayout();
        mainContainer.setWidth("100%");
        mainContainer.setSpacing(true);
        mainContainer.addComponent(upload = new Upload());

        removeOldiesCheckBox = new CheckBox(Messages.message("sandbox.model.import.removeOldElements"));
        removeOldiesCheckBox.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                // The checkbox value is a Boolean, and each change, on or off, is forwarded at
                // once rather than read when the import runs.
                presenter.setRemoveNotIncludedTypes((Boolean) event.getProperty().getValue());
            }
        });
        mainContainer.addComponent(removeOldiesCheckBox);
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
