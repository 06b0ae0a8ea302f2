/*
 * Shows a modal popup with one row per import root element, each a label next to a hidden
 * indeterminate progress bar, and starts an asynchronous snapshot import from a copy of the
 * uploaded zip. The listener handed to the import shows and hides each row's bar and rewrites its
 * label as elements start and finish, pushing every change through UIToolKit.repaint on the UI
 * captured at start. When the facade's future completes, the job results are converted to grid
 * rows, polling stops, the popup closes and SnapshotImportWindow opens. A failed future closes the
 * popup with an error notification instead.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.google.common.collect.Lists;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.SnapshotProgressListener;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.TmpDirResolver;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.administration.snapshot.imports.model.ImportConfigurationModel;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

@EqualsAndHashCode(callSuper = true)
class SnapshotImportProgressPopup extends Window {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportProgressPopup.class);
    /**
     * In milliseconds: the browser asks the server for changes every half second, so edits made
     * from import callbacks show up without user action.
     */
    private static final int POLL_INTERVAL = 500;
    /**
     * Each import copies its zip into its own subdirectory of this path, named by a millisecond
     * timestamp.
     */
    private static final Path SNAPSHOT_IMPORT_TMP_PATH = TmpDirResolver.TMP_DIR.resolve("snapshot").resolve("import");
    private static final String SNAPSHOT_FILENAME = "snapshot.zip";

    private final transient SnapshotFacade snapshotFacade;
    private final transient GridJobResultConverter converter;
    private final transient EventBusGlobal eventBusGlobal;

    /**
     * Filled once in init and only read afterwards, by the progress listener, to find the row for
     * the element it is told about.
     */
    private Map<SnapshotElement, HorizontalLayout> groupLayoutForElement;

    SnapshotImportProgressPopup(SnapshotFacade snapshotFacade, EventBusGlobal eventBusGlobal, ImportConfigurationModel inputModel) {
        super(Messages.message("snapshot.import.dialog.title"));
        this.snapshotFacade = snapshotFacade;
        this.eventBusGlobal = eventBusGlobal;
        this.converter = new GridJobResultConverter();
        // init must run before run, because the listener that run creates reads
        // groupLayoutForElement.
        init();
        run(inputModel);
    }

    private void init() {
        setId("snapshotImportProgressWindow");
        setModal(true);
        setResizable(false);
        center();
        setWidth(500, Unit.PIXELS);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(false);
        layout.setStyleName("popup");

        groupLayoutForElement = initMultipleProgressBars();

        groupLayoutForElement
                .values()
                .forEach(layout::addComponent);
        setContent(layout);
        // Polling stays on until displayImportResults, or the failure handler, sets it back to -1.
        UI.getCurrent().setPollInterval(POLL_INTERVAL);
    }

    private void run(ImportConfigurationModel inputModel) {
        initMultipleProgressBars();
        // Captured on the request thread because UI.getCurrent() is thread-bound and is not
        // available in callbacks running on import threads.
        UI ui = UI.getCurrent();
        // Only failures before the future exists land here, such as a failed copy or a facade that
        // throws while starting; failures inside the import reach the exceptionally handler below.
        try {
            importAndDisplayResult(inputModel, ui);
        } catch (Exception e) {
            log.error("", e);
            Notification.show(Messages.message("snapshot.window.import.error.unexpected.message"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void importAndDisplayResult(ImportConfigurationModel inputModel, UI ui) {
        // The import reads the copied file, not the uploaded path.
        Path snapshotZipFilePath = copyZipToTmp(Paths.get(inputModel.getUploadedFilename()));
        ImportConfiguration importConfiguration = new ImportConfiguration(snapshotZipFilePath, getSnapshotProgressListener(ui));
        importConfiguration.setAutocommitEnabled(inputModel.isAutocommit());
        importConfiguration.setConsiderConfigFile(inputModel.isConsiderConfigFile());

        // The stages run in order: the map of job results becomes grid rows, then the rows are
        // shown; exceptionally catches an exception from the import or from either stage.
        snapshotFacade
                .importSnapshot(importConfiguration, SecurityHelper.getSecurityContext())
                .thenApply(r -> converter.convert(r.getJobResults().values()))
                .thenAccept(this::displayImportResults)
                .exceptionally(ex -> {
                    log.error("", ex);
                    UIToolKit.repaint(() -> {
                        ui.setPollInterval(-1);
                        this.close();
                        Notification.show(Messages.message("snapshot.window.import.error.unexpected.message"), Notification.Type.ERROR_MESSAGE);
                    }, ui);
                    // Returning null lets the Void future complete normally after the failure has
                    // been shown.
                    return null;
                });
    }

    private Path copyZipToTmp(Path pathOfUploadedFile) {
        Path directoryPath = getUniqueImportTmpDirectory();
        try {
            Files.createDirectories(directoryPath);
            // Two imports started in the same millisecond share this target, and Files.copy
            // without options then throws FileAlreadyExistsException, which surfaces as the
            // IllegalArgumentException below.
            Path uniqueImportTmpDirectory = directoryPath.resolve(SNAPSHOT_FILENAME);
            log.info("Imported file: {} will be transferred to: {}", pathOfUploadedFile, uniqueImportTmpDirectory);
            return Files.copy(pathOfUploadedFile, uniqueImportTmpDirectory);
        } catch (IOException e) {
            // Rethrown unchecked so that run's catch turns it into the error notification.
            throw new IllegalArgumentException(e);
        }
    }

    private Path getUniqueImportTmpDirectory() {
        return SNAPSHOT_IMPORT_TMP_PATH.resolve(String.valueOf(System.currentTimeMillis()));
    }

    private SnapshotProgressListener getSnapshotProgressListener(UI ui) {
        return new SnapshotProgressListener() {
            @Override
            public void onStartElementImport(SnapshotElement element) {
                UIToolKit.repaint(() -> repaintStartBasedOnElement(element), ui);
            }

            private void repaintStartBasedOnElement(SnapshotElement element) {
                // Only import root elements have a row here, so the listener expects the element
                // to be one of them.
                HorizontalLayout layout = groupLayoutForElement.get(element);
                getProgressBar(layout).setVisible(true);
                getLabel(layout).setValue(Messages.enumMessage(element) + ":");
            }

            @Override
            public void onFinishElementImport(SnapshotElement element) {
                UIToolKit.repaint(() -> repaintFinishBasedOnElement(element), ui);
            }

            private void repaintFinishBasedOnElement(SnapshotElement element) {
                HorizontalLayout layout = groupLayoutForElement.get(element);
                getProgressBar(layout).setVisible(false);
                getLabel(layout).setValue(Messages.message("snapshot.window.import.progress.importFinished", Messages.enumMessage(element)));
            }

            // Index 0 is the label and index 1 the bar, matching the constructor argument order in
            // elementGroupLayout.
            private Label getLabel(HorizontalLayout layout) {
                return (Label) layout.getComponent(0);
            }

            private Component getProgressBar(HorizontalLayout layout) {
                return layout.getComponent(1);
            }
        };
    }

    private Map<SnapshotElement, HorizontalLayout> initMultipleProgressBars() {
        // toMap throws IllegalStateException if the element list holds a duplicate, and its map
        // type makes no ordering promise, so rows need not appear in the list's order.
        return Lists.newArrayList(SnapshotElement.getImportRootElements())
                .stream()
                .collect(Collectors.toMap(k -> k, this::elementGroupLayout));
    }

    private HorizontalLayout elementGroupLayout(SnapshotElement element) {
        Label label = initLabel(element);
        label.setWidth(400, Unit.PIXELS);
        return new HorizontalLayout(label, initProgressBar());
    }

    private ProgressBar initProgressBar() {
        ProgressBar newProgressBar = new ProgressBar();
        newProgressBar.setVisible(false);
        // Indeterminate because the listener only reports start and finish, never a fraction done.
        newProgressBar.setIndeterminate(true);
        return newProgressBar;
    }

    private Label initLabel(SnapshotElement element) {
        Label elementLabel = new Label();
        // This text stays for any element the import never starts.
        elementLabel.setValue(Messages.message("snapshot.window.import.progress.nothingToImport", Messages.enumMessage(element)));
        return elementLabel;
    }

    private void displayImportResults(Collection<GridJobResultDto> gridJobResultDtos) {
        UIToolKit.repaint(() -> {
            // Runs on the popup's own UI, so polling is switched off on the UI the popup belongs
            // to.
            UI.getCurrent().setPollInterval(-1);
            this.close();

            // The change event is fired only when the import produced at least one result row.
            if (!gridJobResultDtos.isEmpty()) {
                eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
            }
            SnapshotImportWindow snapshotImportWindow = new SnapshotImportWindow(gridJobResultDtos);
            UI.getCurrent().addWindow(snapshotImportWindow);
        }, getUI());
    }
}
