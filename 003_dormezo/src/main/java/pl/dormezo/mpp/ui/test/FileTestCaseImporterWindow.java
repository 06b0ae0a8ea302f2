/*
 * Shows a dialog where the user uploads a test case file, then swaps the upload control for a
 * progress bar and a file name label while the presenter reads the content. The inner handler
 * receives the uploaded bytes into memory and, on success, hands them to the presenter together
 * with this window. The import reports back through updateReadingStatus and finishes through
 * closeWithMessage. UI polling is switched on when the import starts and switched off in
 * closeWithMessage, and progress updates reuse one StatusUpdater whose state field holds the
 * latest fraction.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.Upload;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

/**
 * Visual dialog for importing test cases from file with progress indicator.
 */
class FileTestCaseImporterWindow extends DialogBox {
    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(FileTestCaseImporterWindow.class);

    /**
     * Marked transient, like statusUpdater and the handler's buffer, so it is left out when the
     * dialog is serialized and is null after deserialization.
     */
    private transient TestCasesRunnerPresenter presenter;
    private VerticalLayout mainContainer;
    private Upload upload;
    private ProgressBar progressBar;
    private Label fileNameLabel;
    /**
     * Serves as both receiver and success listener, and keeps the name of the current file, which
     * StatusUpdater reads for the label.
     */
    private FileTestCaseHandler handler;
    private Button buttonCancel;
    private transient StatusUpdater statusUpdater;

    FileTestCaseImporterWindow(TestCasesRunnerPresenter presenter) {
        this.presenter = presenter;
        handler = new FileTestCaseHandler();

        // upload is assigned only in initBodyComponent, so that method must already have run
        // before these calls, or they throw a NullPointerException.
        upload.addSucceededListener(handler);
        upload.setReceiver(handler);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();

        setCaption(Messages.message("test.runner.import.title"));
        setWidth("500px");
        setHeight("220px");
        // With no window close control, Cancel is the only way out, and uploadSucceeded disables
        // it once an import starts.
        setClosable(false);
    }

    @Override
    protected Component initBodyComponent() {
        mainContainer = new VerticalLayout();
        mainContainer.setWidth("100%");
        mainContainer.setSpacing(true);

        mainContainer.addComponent(upload = new Upload());
        // HTML mode lets the status message carry markup, which is why updateLabel escapes the
        // file name.
        mainContainer.addComponent(fileNameLabel = new Label("", ContentMode.HTML));
        upload.setButtonCaption(Messages.message("common.import.imperative"));
        fileNameLabel.setVisible(false);
        mainContainer.addComponent(progressBar = new ProgressBar());
        progressBar.setWidth("100%");
        // Stays hidden until switchToProgressBarMode(true) runs when an upload begins.
        progressBar.setVisible(false);

        return mainContainer;
    }


    @Override
    protected List<Button> getButtons() {
        buttonCancel = UIToolKit.newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.cancel"))
                .withClickListener(new Button.ClickListener() {
                    /**
                     * For serialization.
                     */
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        close();
                    }
                })
                .build();

        return Collections.singletonList(buttonCancel);
    }

    /**
     * Will hide {@link Upload} and show {@link #progressBar} or vice versa.
     * Simple toggle switch.
     */
    void switchToProgressBarMode(boolean show) {
        if (show) {
            upload.setVisible(false);
            progressBar.setVisible(true);
            fileNameLabel.setVisible(true);
        } else {
            upload.setVisible(true);
            progressBar.setVisible(false);
            fileNameLabel.setVisible(false);
        }
    }


    /**
     * Class for keeping information about uploading test cases file.
     * On it notification will process itself.
     */
    public class FileTestCaseHandler implements Upload.Receiver, Upload.SucceededListener {
        /**
         * For serialization.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Holds the whole upload in memory; it is null until a named file arrives and is reset to
         * null after the bytes are handed to the presenter.
         */
        private transient ByteArrayOutputStream ous;
        private String fileName;

        @Override
        public OutputStream receiveUpload(String filename, String mimeType) {
            // An empty name means no file was chosen; the upload still needs a sink, so its bytes
            // are discarded into a null stream and the view stays in upload mode.
            if (StringUtils.isEmpty(filename)) {
                log.debug("no file sent for import");
                return NullOutputStream.NULL_OUTPUT_STREAM;
            }
            fileName = filename;
            switchToProgressBarMode(true);
            // Shows the file name at 0% before any progress is reported.
            updateLabel(filename, 0);
            ous = new ByteArrayOutputStream();

            return ous;
        }

        /**
         * Passes the uploaded content to the presenter.
         * If no file was chosen, nothing is sent to the presenter.
         */
        @Override
        public void uploadSucceeded(Upload.SucceededEvent event) {
            if (StringUtils.isEmpty(event.getFilename())) {
                log.info("no file sent for import - aborting");
                Notification.show(Messages.message("import.fileNotChosen"), Notification.Type.WARNING_MESSAGE);
                return;
            }
            // Together with setClosable(false), this leaves the user no way to close the dialog
            // until closeWithMessage runs.
            buttonCancel.setEnabled(false);
            UIHelper.enableUIPoll();
            // The buffered bytes are wrapped in a fresh input stream, and this window is passed so
            // the import can call updateReadingStatus and closeWithMessage.
            presenter.importTestCasesFromFile(new ByteArrayInputStream(ous.toByteArray()), FileTestCaseImporterWindow.this);
            // Drops the handler's reference to the buffer; the presenter works from the copy that
            // toByteArray made.
            ous = null;
        }
    }

    /**
     * Read file status updater for progress bar.
     */
    public class StatusUpdater implements Runnable {
        /**
         * Fraction of the file read, applied to the progress bar as is; written by
         * updateReadingStatus.
         */
        float state;

        @Override
        public void run() {
            progressBar.setValue(state);
            // The percentage is truncated, not rounded: a state of 0.456 gives (int) 45.6, which
            // is 45.
            updateLabel(handler.fileName, (int) (state * 100));
        }
    }

    /**
     * Update progress status.
     */
    void updateReadingStatus(float state) {
        // Created on first use and then reused, so each call only overwrites state before passing
        // the same runnable to UIToolKit.repaint.
        if (null == statusUpdater) {
            statusUpdater = new StatusUpdater();
        }
        statusUpdater.state = state;
        UIToolKit.repaint(statusUpdater);
    }

    private void updateLabel(String fileName, int percent) {
        // The file name is HTML-escaped because the label renders HTML; the message receives the
        // escaped name and the whole percentage.
        fileNameLabel.setValue(Messages.message("test.runner.import.status", StringEscapeUtils.escapeHtml4(fileName), percent));
    }


    /**
     * Will close this dialog and show Notification with message.
     * Will run this in UI thread.
     *
     * @param title   Notification title.
     * @param message Notification message.
     */
    public void closeWithMessage(final String title, final String message) {
        // Closing and the notification go through one runnable handed to UIToolKit.repaint, the
        // same route that progress updates take.
        UIToolKit.repaint(() -> {
            FileTestCaseImporterWindow.super.close();
            UIToolKit.showInfo(title, message);
        });
        // Pairs with enableUIPoll in uploadSucceeded, and runs right after the runnable is handed
        // over rather than inside it.
        UIHelper.disableUIPoll();
    }
}
