/*
 * Dialog that runs one snapshot export in the background and shows its progress and result. The
 * constructor turns on client polling so that changes made from the worker thread reach the
 * browser, then submits an ExportTask to a single-thread executor owned by this window. The task
 * later calls wrapDownloadButtonWithResource and one of the two update methods. These hide the
 * spinner, fill both labels, reveal the download button on success and stop polling. Cancelling or
 * closing the dialog shuts the executor down, interrupting the task if it has not ended within one
 * second.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.google.common.collect.ImmutableList;
import com.vaadin.server.FileDownloader;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.vaadin.spinkit.Spinner;
import org.vaadin.spinkit.shared.SpinnerType;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

@Slf4j
class ExportWindow extends DialogBox {
    /**
     * Client poll interval in milliseconds; stopPolling sets -1 to turn polling off.
     */
    private static final int POLL_INTERVAL = 300;
    private static final String EXPORT_CREATING_MSG = "snapshot.window.export.creating";
    private static final String EXPORT_STATUS_MSG = "snapshot.window.export.status";

    /**
     * One thread per window, so each dialog runs exactly one export task. The executor is not
     * reused after processShutdown.
     */
    private transient final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();

    private Button downloadButton;
    private Label creatingExportLabel;
    private Label exportStatusLabel;
    private Spinner spinner;

    ExportWindow(SnapshotExportPresenter presenter, SnapshotConfiguration snapshotConfiguration) {
        setCaption(Messages.message("snapshot.window.export.caption"));
        setHeight(170, Unit.PIXELS);
        // The intersection cast makes the lambda serializable with the component. Closing via the
        // window's own close control also stops the executor.
        addCloseListener((CloseListener & Serializable) event -> processShutdown());
        // UI.getCurrent and the security context are read here on the request thread, because
        // ExportTask's thread has neither until it installs these captured values.
        startPolling();
        exportExecutor.submit(new ExportTask(SecurityHelper.getSecurityContext(), UI.getCurrent(), this, presenter, snapshotConfiguration));
    }

    @Override
    protected Component initBodyComponent() {
        HorizontalLayout bodyLayout = new HorizontalLayout();

        creatingExportLabel = createExportLabel();
        exportStatusLabel = createExportStatusLabel();

        VerticalLayout labels = new VerticalLayout(creatingExportLabel, exportStatusLabel);

        spinner = createSpinner();

        bodyLayout.addComponents(labels, spinner);

        return bodyLayout;
    }

    @Override
    protected List<Button> getButtons() {
        // Created hidden. This field is what updateUIAfterSuccessfulExport reveals and
        // wrapDownloadButtonWithResource extends.
        downloadButton = createDownloadButton();
        return ImmutableList.of(createCancelButton(), downloadButton);
    }

    @Override
    public void close() {
        // stopPolling uses UI.getCurrent(), which is available on the worker thread only because
        // ExportTask calls UI.setCurrent first.
        stopPolling();
        super.close();
    }

    private Label createExportLabel() {
        // The empty argument fills the message slot while the export runs; updateUiAfterExport
        // substitutes the result's message later.
        return new Label(Messages.message(EXPORT_CREATING_MSG, ""));
    }

    private Label createExportStatusLabel() {
        return new Label(Messages.message(EXPORT_STATUS_MSG, ""));
    }

    private Spinner createSpinner() {
        return new Spinner(SpinnerType.CIRCLE).small();
    }

    private Button createCancelButton() {
        Button cancelBtn = Buttons.basicButton(Messages.message("common.cancel"));
        cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> this.closeButtonClicked());
        return cancelBtn;
    }

    private void closeButtonClicked() {
        // The close listener calls processShutdown again. A second shutdown of an already shut
        // down executor has no effect.
        processShutdown();
        this.close();
    }

    private void processShutdown() {
        exportExecutor.shutdown();
        try {
            // Waits up to one second for the task. shutdownNow then interrupts its sleep, making
            // waitForExportFinish return true so the task closes the window.
            if (!exportExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                exportExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    private Button createDownloadButton() {
        Button button = Buttons.basicButton(Messages.message("export.downloadFile"));
        button.setVisible(false);
        return button;
    }

    void updateUIAfterSuccessfulExport(SnapshotExportResult exportResult) {
        downloadButton.setVisible(true);
        updateUiAfterExport(exportResult);
    }

    void updateUIAfterFailedExport(SnapshotExportResult exportResult) {
        updateUiAfterExport(exportResult);
    }

    private void updateUiAfterExport(SnapshotExportResult exportResult) {
        spinner.setVisible(false);
        // The same two message templates are re-rendered with the result's message and status in
        // place of the empty arguments.
        creatingExportLabel.setValue(Messages.message(EXPORT_CREATING_MSG,exportResult.getMessage()));
        exportStatusLabel.setValue(Messages.message(EXPORT_STATUS_MSG, exportResult.getStatus()));
        // Polling stops once the result is shown, as no further background changes to this window
        // follow.
        stopPolling();
    }

    void wrapDownloadButtonWithResource(FileDownloader fileDownloader) {
        fileDownloader.extend(downloadButton);
    }

    private void startPolling() {
        UI.getCurrent().setPollInterval(POLL_INTERVAL);
    }

    private void stopPolling() {
        UI.getCurrent().setPollInterval(-1);
    }
}
